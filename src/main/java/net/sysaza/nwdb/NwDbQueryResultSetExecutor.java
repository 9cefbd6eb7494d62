package net.sysaza.nwdb;

import java.util.Objects;
import java.util.Optional;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwBaseExecutor;
import net.sysaza.utilities.function.NwConsumer;

import org.apache.commons.lang3.mutable.Mutable;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An executor of DB operations for query use. This general result uses the resultset for general query purposes in more of a "stream" fashion.
 * It is the most flexible and powerful way to retrieve data.
 * <p>
 * The execute approach that takes a consumer closes the result set for you when the consumer is finished accessing it.
 */
public interface NwDbQueryResultSetExecutor extends NwBaseExecutor<NwDbQueryResultSet, Document> {
	/**
	 * Method used to retrieve the query result set which provides access to documents. The database connection is
	 * passed so database & tenant information can be retrieved. A filter can get applied to the result set. The number
	 * of records returned are controlled by the implementing class.
	 *
	 * @param connection The database connection. It can contain information useful to the query such as the database &
	 *                   tenant.
	 * @return The result set. If null is returned an error will occur while attempting to execute the statement. If a
	 *         result set is returned, caller must be sure it gets closed!
	 */
	NwDbQueryResultSet execute(NwDbConnection connection) throws NwException;

	/**
	 * Closes the result set in every case, including when the consumer throws, so callers of this
	 * form never close it themselves.
	 */
	default void execute (@NonNull NwDbConnection connection, @NonNull NwConsumer<NwDbQueryResultSet> consumer) throws NwException {
		// The consumer is checked before execute runs, so a null consumer fails without opening a
		// result set.
		Objects.requireNonNull(consumer, "consumer must not be null");
		// A null from the single-argument execute fails at once with a clear message instead of a
		// later NullPointerException on close.
		try (NwDbQueryResultSet resultSet = Objects.requireNonNull(execute(connection), "execute returned null")) {
			consumer.accept(resultSet);
		}
	}

	/**
	 * Will find the first document that matches the query specified by this object's fields. Prefer this method to using execute as this method has a more
	 * readable code so you won't have to write a boilerplate for using the result set to get just the first document.
	 * @param connection DB connection to use.
	 * @return the first document in the result set, or empty if none is present.
	 */
	default Optional<Document> findFirst (@NonNull NwDbConnection connection) throws NwException {
		// This holder lets the lambda record the first document, because a local variable captured
		// by a lambda cannot be reassigned.
		Mutable<Document> mutableReference = new Mutable<Document>() {
			private Document value = null;

			@Override
			public Document getValue () {
				return this.value;
			}

			@Override
			public void setValue (Document value) {
				this.value = value;
			}
		};
		// The result set is already closed by the time this returns; only the captured document is
		// kept.
		executeForFirst(connection, mutableReference::setValue);
		// When the result set is empty the holder is still null, so the Optional comes back empty.
		return Optional.ofNullable(mutableReference.getValue());
	}

	/**
	 * Will get and use the first document of the result set as a consumer parameter. It will ignore the rest of the documents. Prefer this method since it keeps the code
	 * more readable and you won't need to deal with boilerplate code. For the best performance, use a limit of 1 on your query to avoid unnecessary processing of data.
	 * @param connection DB connection to use.
	 * @param consumer to consume the first document.
	 */
	default void executeForFirst (@NonNull NwDbConnection connection, @NonNull NwConsumer<Document> consumer) throws NwException {
		// Checks the consumer before the query runs, so a null consumer fails without executing
		// it.
		Objects.requireNonNull(consumer);
		execute(connection, resultSet -> {
			// Only one row is read and the rest are skipped; the result set is closed by execute,
			// but the query may still have fetched more rows, so a limit of 1 avoids that extra
			// work.
			if (resultSet.hasNext())
				consumer.accept(resultSet.next());
		});
	}

	/**
	 * Will consume all the documents in the result set as they become available (or as they are requested)
	 * @param connection DB connection to use.
	 * @param consumer to consume each new document.
	 */
	default void executeForEach (@NonNull NwDbConnection connection, @NonNull NwConsumer<Document> consumer) throws NwException {
		// Checks the consumer before the query runs, so a null consumer fails without executing
		// it.
		Objects.requireNonNull(consumer);
		execute(connection, resultSet -> {
			// Reads every row in order; an exception thrown by the consumer stops the loop, and
			// the result set is still closed.
			while (resultSet.hasNext())
				consumer.accept(resultSet.next());
		});
	}
}
