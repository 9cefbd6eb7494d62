package net.sysaza.dataaccess.logicblocks.fetch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwSysLBComplexFilterException;
import net.sysaza.dataaccess.logicblocks.expression.LogicBlockDynamicQueryExpressionRT;
import net.sysaza.dataaccess.logicblocks.expression.LogicBlockQueryExpressionRT;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Combines the fetch expressions, keyed by id, according to a complex expression of
 * space-separated tokens, for example "( a and b ) or c". Every token must be "(", ")", an
 * operator, or a key of the map, and each key must appear exactly once.
 */
public class LogicBlockComplexFilter {

	private final Map<String, LogicBlockQueryExpressionRT> fetchExpressions;
	private String complexExpression;
	
	public @NonNull Document getFilter() throws NwException {
		// Tokens are split on single spaces only, so parentheses must stand apart from ids for the
		// parser to see them.
		final StringTokenizer tokenizer = new StringTokenizer(complexExpression, " ");
		return recurse(tokenizer);			
	}
	
	public @NonNull String getComplexExpression() {
		return complexExpression;
	}
	
	public @NonNull Map<String, LogicBlockQueryExpressionRT> getFetchExpressions() {
		return fetchExpressions;
	}
	
	/**
	 * Parses one parenthesised level. The operator is whichever one was seen last at this level,
	 * so "a and b or c" combines all three with "or". Empty sub-groups are dropped.
	 */
	private @NonNull Document recurse(final @NonNull StringTokenizer tokenizer) throws NwException {
		final List<Document> list = new ArrayList<>();
		String operator = "";
		while(tokenizer.hasMoreTokens()) {
			final String currentToken = tokenizer.nextToken();
			Objects.requireNonNull(currentToken, "Cannot have a null token when looping through complex expression");
			if(currentToken.equalsIgnoreCase("(")) {    
				final Document temp = recurse(tokenizer);
				if(!temp.isEmpty())
					list.add(temp);
				continue;
			}
			else if(currentToken.equalsIgnoreCase(")")) {
				// A ")" ends this level and returns to the caller. A ")" with no matching "(" ends
				// parsing early at the top level.
				return baseParseMethod(list, operator);
			}
			else if(StringUtils.equalsAnyIgnoreCase(currentToken, "&&", "and", "||", "or")) {
				operator = currentToken;
				continue;
			}
			else {
				final LogicBlockQueryExpressionRT fetchExpression = fetchExpressions.get(currentToken);
				Objects.requireNonNull(fetchExpression, "Expected to get a query expression when accessing fetchExpressions. Token:" + currentToken);
				// Expressions whose applyFilter is false add nothing, so a group can shrink to one
				// filter or to none.
				if(fetchExpression.applyFilter())
					list.add(fetchExpression.getFilter());
			}
		} // end while loop
			
		return baseParseMethod(list, operator);
	}
		
	/**
	 * No filters gives an empty document, one filter is returned unwrapped, and two or more need
	 * an operator, or MISSING_OPERATOR is thrown.
	 */
	private static @NonNull Document baseParseMethod(final @NonNull List<Document> list, final @NonNull String operator) throws NwSysLBRunTimeException {
		if(list.isEmpty()) {
			return new Document();
		}
		else if(list.size() == 1){
			return list.get(0);
		}
		else {
			final Document value = new Document();
			if(StringUtils.equalsAnyIgnoreCase(operator, "&&", "and"))
				value.put("$and", list);
			else if(StringUtils.equalsAnyIgnoreCase(operator, "||", "or"))
				value.put("$or", list);
			else
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_OPERATOR);
			return value;
		}
	}
	
	/**
	 * Updates the fetch expressions map and respective positions in the complex expression.
	 * Search through the fetch expressions map to find the dynamic expressions. Once one is found,
	 * make sure that it is the only one in the map and then compile the dynamic expressions complex
	 * expression and add all of its fetch expressions up to this complex expression.
	 * @param oldDynamicExpression the dynamic expression whose fetch expressions are merged into this filter
	 * @throws NwSysLBComplexFilterException if the dynamic expression occurs more than once or the merge is invalid
	 */
	@LogicBlocks
	public void updateDynamicExpression(final @NonNull LogicBlockDynamicQueryExpressionRT oldDynamicExpression) throws NwSysLBComplexFilterException {
		boolean updatedDynamicExpression = false;
		// Merges the dynamic expression into this filter in place of its single entry, and throws
		// if the same name is matched twice.
		for(Map.Entry<String, LogicBlockQueryExpressionRT> entry : new ArrayList<>(fetchExpressions.entrySet())) {
			final String currentIndex = entry.getKey();
			final LogicBlockQueryExpressionRT queryExpression = entry.getValue();
			Objects.requireNonNull(currentIndex, "Can't have a null index when updating a dynamic expression.");
			Objects.requireNonNull(queryExpression, "Can't have a null queryExpression when updating a dynamic expression.");
			
			if(queryExpression instanceof LogicBlockDynamicQueryExpressionRT) {
				final LogicBlockDynamicQueryExpressionRT dynamicFetchExpression = (LogicBlockDynamicQueryExpressionRT)queryExpression;
				if(dynamicFetchExpression.getDynamicExpressionName().equalsIgnoreCase(oldDynamicExpression.getDynamicExpressionName())) {
					if(!updatedDynamicExpression) {
						updateComplexExpression(oldDynamicExpression, currentIndex);
						updatedDynamicExpression = true;
						continue;
					}
					else
						throw new NwSysLBComplexFilterException(NwSysLBComplexFilterException.ErrorCode.DUPLICATE_DYNAMIC_EXPRESSION, oldDynamicExpression.getDynamicExpressionName());
				}
			}
		}
	}
	
	private void updateComplexExpression(final @NonNull LogicBlockDynamicQueryExpressionRT oldDynamicExpression,
										 final @NonNull String currentIndex) throws NwSysLBComplexFilterException {
		
		 final LogicBlockComplexFilter oldDynamicExpressionComplexFilter = oldDynamicExpression.getDynamicExpression();
		 final String dynamicExpressionName = oldDynamicExpression.getDynamicExpressionName();
		 final int oldFunctionNumber = oldDynamicExpression.getOriginalFunctionNumber();
		 final Map<String, LogicBlockQueryExpressionRT> oldFetchExpressions = oldDynamicExpressionComplexFilter.getFetchExpressions();
		 String oldComplexExpression = oldDynamicExpressionComplexFilter.getComplexExpression();
		 
		 // Renames every plain id of the inner expression so it cannot collide with ids of this
		 // filter. Tokens containing the dynamic expression name are left unchanged.
		 final StringTokenizer tokenizedOldComplexExpression = new StringTokenizer(oldComplexExpression, " ");
		 while(tokenizedOldComplexExpression.hasMoreTokens()) {
			 final String currentToken = tokenizedOldComplexExpression.nextToken();
			 Objects.requireNonNull(currentToken, "Can't have a null token when updating complex expression.");
			 if(!StringUtils.equalsAnyIgnoreCase(currentToken, "(", ")", "and", "&&", "or", "||")
					 && !StringUtils.contains(currentToken, dynamicExpressionName)){
				 
				// LOGIC FOR CREATING NEW INDEX FOR FETCH EXPRESSION VALUE
				 // Start at one and increment uniqueness test - will create:
				 // dynamicExpr_a20_idIsDeceased_loop1, if that is already used, then
				 // dynamicExpr_a20_idIsDeceased_loop2, otherwise repeat until
				 // one is found that does not exist in the complex expression
				 int counter = 1;
				 String newIndexName = dynamicExpressionName + "_a" + oldFunctionNumber + "_id" + currentToken + "_loop" + counter;
				 // The counter rises until the new name no longer appears anywhere in the inner
				 // expression, which is checked as a substring.
				 while(oldComplexExpression.contains(newIndexName)) {
					 counter++;
					 newIndexName = dynamicExpressionName + "_a" + oldFunctionNumber + "_id" + currentToken + "_loop" + counter;
				 }
				 
				 oldComplexExpression = replaceTokenInExpression(oldComplexExpression, currentToken, newIndexName);
				 final LogicBlockQueryExpressionRT fetchExpression = oldFetchExpressions.get(currentToken);
				 Objects.requireNonNull(fetchExpression, "Expected to get a query expression when accessing fetchExpressions. Token:" + currentToken);
				 // Keys are moved in the inner filter's own map, so that map is changed as well.
				 oldFetchExpressions.remove(currentToken);
				 oldFetchExpressions.put(newIndexName, fetchExpression);
			 }
		 }
		 // An empty inner expression still leaves "( )", which recurse drops as an empty group.
		 if(!oldComplexExpression.isEmpty()) {
			 complexExpression = replaceTokenInExpression(complexExpression, currentIndex, "( " + oldComplexExpression + " )");
		 }
		 else {
			 complexExpression = replaceTokenInExpression(complexExpression, currentIndex, "( )");
		 }
		 // Putting the new keys before removing currentIndex keeps the map consistent for the
		 // validation that follows.
		 fetchExpressions.putAll(oldFetchExpressions);
		 fetchExpressions.remove(currentIndex);
		 validateExpressionIdsAreTheSame();
	}
	
	/** 
	 * Replaces the first occurrence of a token in the complex expression.
	 * @param complexExpression the expression to be updated and returned.
	 * @param tokenToBeMatched the key to be replaced.
	 * @param stringToReplaceTokenWith the string to enter into the expression where the key was.
	 * @return an updated string of the complex expression with the tagged key replaced with a string.
	 * @throws NwSysLBComplexFilterException if the token is not found in the expression
	 */
	private static @Nullable String replaceTokenInExpression(final @NonNull String complexExpression, 
										   final @NonNull String tokenToBeMatched,
										   final @NonNull String stringToReplaceTokenWith) throws NwSysLBComplexFilterException {
		final StringTokenizer complexExpressionTokens = new StringTokenizer(complexExpression, " ");
		while(complexExpressionTokens.hasMoreTokens()) {
			 final String currentToken = complexExpressionTokens.nextToken();
			 if(StringUtils.equalsIgnoreCase(tokenToBeMatched, currentToken)){
				 // The token is built into regexes unquoted, so ids containing regex
				 // metacharacters would match incorrectly.
				 final Pattern pattern1 = Pattern.compile("\\s" + tokenToBeMatched + "\\s");
				 final Matcher match1 = pattern1.matcher(complexExpression);
				 
				 final Pattern pattern2 = Pattern.compile("^" + tokenToBeMatched + "(?=\\s|$)");
				 final Matcher match2 = pattern2.matcher(complexExpression);

				 final Pattern pattern3 = Pattern.compile(tokenToBeMatched + "$");
				 final Matcher match3 = pattern3.matcher(complexExpression);
				 
				 // The spaced form is tried first so that an id which is only a prefix or suffix
				 // of another id at either end is not hit by mistake.
				 if(match1.find()) {
					 // remove matches of surrounding whitespace and token to again surround with spaces
					 return complexExpression.replaceFirst(pattern1.toString(), " " + stringToReplaceTokenWith + " ");
				 }				
				 else if(match2.find()) {
					 // remove matches of token that starts an expression
					 return complexExpression.replaceFirst(pattern2.toString(), stringToReplaceTokenWith);
				 }
				 
				 else if(match3.find()) {
					 // remove matches of token that ends an expression
					  return complexExpression.replaceFirst(pattern3.toString(), stringToReplaceTokenWith);
				 }
				 else {
					 // none of these formats match, for the token being replaced, this should never be reached
					 throw new NwSysLBComplexFilterException(NwSysLBComplexFilterException.ErrorCode.INVALID_COMPLEX_EXPRESSION_REPLACE_KEY, tokenToBeMatched, complexExpression);
				 }
			 }
		}
		// token to be matched not found in this complex expression
		throw new NwSysLBComplexFilterException(NwSysLBComplexFilterException.ErrorCode.INVALID_COMPLEX_EXPRESSION_REPLACE_KEY, tokenToBeMatched, complexExpression);
	}
	
	public LogicBlockComplexFilter(final @NonNull Map<String, LogicBlockQueryExpressionRT> fetchExpressions, 
								   final @NonNull String complexExpression) throws NwSysLBComplexFilterException {
		Objects.requireNonNull(fetchExpressions, "Fetch expressions object can't be null when creating a complex filter.");
		Objects.requireNonNull( complexExpression, "Complex expression can't be null when creating a complex filter");
		
		this.fetchExpressions = fetchExpressions;
		this.complexExpression = complexExpression;
		
		// Construction fails unless the expression tokens and the map keys match one to one.
		validateExpressionIdsAreTheSame();
	}
	
	/** 
	 * Checks the fetch expressions map and the list of keys in the complex expressions to ensure validity.
	 * First it checks to ensure that each key in the complex expression exists in the fetch expressions map.
	 * Second it checks to ensure each key in fetch expressions exists in the complex expression.
	 * @throws NwSysLBComplexFilterException if a key is missing on either side
	 */
	private void validateExpressionIdsAreTheSame() throws NwSysLBComplexFilterException {
		
		Objects.requireNonNull(complexExpression, "Complex expression can't be null when validating.");
		Objects.requireNonNull(fetchExpressions, "Fetch expressions can't be null when validating.");
		
		final Set<String> listOfComplexExpressionKeys = getListOfKeys(complexExpression);
		// This is a live key view. The check is exact and case-sensitive, while operators are
		// matched ignoring case.
		final Set<String> listOfFetchExpressionKeys = fetchExpressions.keySet();

		// Ensure all complex expression keys are in the fetch expressions map
		for(String complexExpressionKey : listOfComplexExpressionKeys) {
			if(!listOfFetchExpressionKeys.contains(complexExpressionKey))
				throw new NwSysLBComplexFilterException(NwSysLBComplexFilterException.ErrorCode.INVALID_COMPLEX_EXPRESSION_KEY, complexExpressionKey);
		}
		// Ensure all fetch expressions keys are in the complex expression.
		for(String fetchExpressionKey : listOfFetchExpressionKeys) {
			if(!listOfComplexExpressionKeys.contains(fetchExpressionKey))
				throw new NwSysLBComplexFilterException(NwSysLBComplexFilterException.ErrorCode.INVALID_FETCH_EXPRESSION_KEY, fetchExpressionKey);
		}
	}
	
	/**
	 * Returns the set of keys from a given complex expression.
	 * @param complexExpression the filter complex expression to disect
	 * @return the set of unique keys for the complex expression
	 * @throws NwSysLBComplexFilterException if a duplicate key is found 
	 */
	private static @NonNull Set<String> getListOfKeys(final @NonNull String complexExpression) throws NwSysLBComplexFilterException {
		final Set<String> expressionIds = new HashSet<String>();
		final StringTokenizer tokenizedComplexExpression = new StringTokenizer(complexExpression, " ");
		while(tokenizedComplexExpression.hasMoreTokens()) {
			final String currentToken = tokenizedComplexExpression.nextToken();
			
			// Because operator words are skipped ignoring case, an id named "AND" or "or" can
			// never be a key.
			if(StringUtils.equalsAnyIgnoreCase(currentToken, "(", ")", "and", "&&", "or", "||")) {
				continue;
			}
			else {
				final boolean added = expressionIds.add(currentToken);
				if(!added){
					throw new NwSysLBComplexFilterException(NwSysLBComplexFilterException.ErrorCode.DUPLICATE_COMPLEX_EXPRESSION_KEY, currentToken, complexExpression);
				}
			}
		}
		return expressionIds;
	}
}
