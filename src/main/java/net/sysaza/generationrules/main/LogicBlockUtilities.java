package net.sysaza.generationrules.main;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsLogicBlocksVisitor;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractEnum;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Helpers over the stored definition of a logic block.
 */
public final class LogicBlockUtilities {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LogicBlockUtilities() {
    }

    /**
     * The mode a called logic block runs in: the caller's own, or a given record action.
     */
    public enum LogicBlockMode implements LBContractEnum {
        /** The mode of the calling block. */
        CURRENT("Current"),
        /**
         * The stored text is the constructor argument, not the constant name, and it differs for
         * CURRENT and NONE, so keep the argument when renaming a constant.
         */
        NONE("none"),
        CREATE("CREATE"),
        UPDATE("UPDATE"),
        DELETE("DELETE");

        private final String value;

        LogicBlockMode(String value) {
            this.value = value;
        }

        @Override
        @NwDataEnumValueFrom
        public String enumValueFrom() {
            return value;
        }

        @NwDataEnumValueOf
        public static LogicBlockMode enumValueOf(String value) {
            // Looks the mode up by its stored text, such as "Current", rather than by its constant
            // name.
            return LBContractEnum.fromValue(LogicBlockMode.class, value);
        }
    }

    /**
     * The names of the logic blocks that the enabled actions of a logic block call or queue.
     *
     * @param logicBlockDoc the logic block record, holding its LogicBlockData
     */
    @SuppressWarnings("unchecked")
    public static @NonNull Set<String> calledLogicBlocks(@NonNull Document logicBlockDoc) throws NwException {
        // Insertion order is kept and a name called by several actions appears once.
        final Set<String> names = new LinkedHashSet<>();
        final Document logicBlockData = logicBlockDoc.get("LogicBlockData", Document.class);
        // A record without LogicBlockData calls nothing and yields an empty set.
        if (logicBlockData != null) {
            final LogicBlockDataContract data = NwDataUtils.documentToObject(LogicBlockDataContract.class, logicBlockData);
            // The predicate leaves disabled actions out, so blocks named only by them are not
            // returned.
            for (LBActionContractBase action : ContainsNestedActions.flattenActionHierarchy(data.calledActions(), a -> !a.isDisabled())) {
                names.addAll(action.accept(MentionsLogicBlocksVisitor.getInstance()).get());
            }
        }
        return names;
    }
}
