package net.sysaza.lbscan;

/**
 * An instance of this class represents a searchExpression condition which is preprocessed for variable references so that
 * the lbscan layer process can search the individual document properties and variables associated with a JSON variable if
 * necessary
 */
public class PreprocessedSearchExpression {
  /**
   * The unique id of a searchExpression condition which is composed of  <groupNumber>_<seqNo>_<index> where: groupNumber is
   * the number assigned to a group of conditions that are connected by OR statements, seqNo is the searchExpression sequence
   * number in which the condition should be evaluated, and index is the index where the condition starts in the list of
   * sorted conditions (if the conditions were not sorted by seqNo first) - ie. physical list ordering
   */
  protected String uniqueID;

  /**
   * The JSON variable that was derived from the input data or derived query results
   */
  protected String jsonBlockVar;

  /**
   * The entire logicInstance JSON block that was retrieved as varI.data that contains attribute and varj values
   */
  protected String jsonSearchBlock;

  /**
   * The search block type for general categorization (logicInstance, logicParameters, executedLogicOutput)
   */
  protected String jsonSearchBlockType;

  /**
   * The value being tested in the jsonSearchBlock
   */
  protected Object value;

  /**
   * The searchExpression sequence number in which the condition should be evaluated
   */
  protected int seqNo;

  /**
   * The attribute from the jsonSearchBlock to evaluate, such as Value or Validation.errorDescription
   */
  protected String attribute;

  /**
   * The condition to validate the jsonSearchBlock.attribute value when compared to Value (EQ, NE, GE, LT, etc.)
   */
  protected String condition;

  /**
   * The builder fills one instance in place; build returns that same object, so calling setters
   * after build still changes it, and two build calls return the same instance.
   */
  public static class Builder {
    PreprocessedSearchExpression searchExpr;

    public Builder() {
      searchExpr = new PreprocessedSearchExpression();
    }

    /**
     * No check here that seqNo is above zero; that rule has its own error code and is enforced
     * elsewhere.
     */
    public Builder setSeqNo(int seqNo) {
      searchExpr.seqNo = seqNo;
      return this;
    }

    public Builder setUniqueId(String uniqueID) {
      searchExpr.uniqueID = uniqueID;
      return this;
    }

    public Builder setJsonSearchBlockType(String jsonSearchBlockType) {
      searchExpr.jsonSearchBlockType = jsonSearchBlockType;
      return this;
    }

    public Builder setJsonSearchBlock(String jsonSearchBlock) {
      searchExpr.jsonSearchBlock = jsonSearchBlock;
      return this;
    }

    public Builder setAttribute(String attribute) {
      searchExpr.attribute = attribute;
      return this;
    }

    public Builder setCondition(String condition) {
      searchExpr.condition = condition;
      return this;
    }

    /**
     * Typed as Object because the tested value may be a string, number or other JSON value.
     */
    public Builder setValue(Object value) {
      searchExpr.value = value;
      return this;
    }

    public Builder setJsonBlockVar(String jsonBlockVar) {
      searchExpr.jsonBlockVar = jsonBlockVar;
      return this;
    }

    public PreprocessedSearchExpression build() {
      return searchExpr;
    }
  }
}
