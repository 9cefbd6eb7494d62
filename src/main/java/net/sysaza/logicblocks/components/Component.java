/*
 * Defines the abstract base for logic-block components and the two descriptor classes used to
 * create them. Callers fill a mutable Builder, and build freezes it into an ImmutableBuilder,
 * whose component name is computed once at that moment, then asks ComponentFactory for the
 * component and attaches the snapshot as its componentInfo. Several base methods dispatch by
 * runtime type to Field, Variable or Constant instead of relying on overrides, while toString and
 * getTextValue fall back to getDisplayValue. LBDataType maps lowercase data-type codes to
 * constants for case-insensitive lookup.
 */
package net.sysaza.logicblocks.components;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Component {

  /**
   * Assigned only by Builder.build after the factory returns, so it is null for a component that
   * has not come through build, and getComponentName would then throw NullPointerException.
   */
  private ImmutableBuilder componentInfo;

  /**
   * Only Field supplies a name here; every other component gets null unless its class overrides
   * this method.
   */
  public String getName() {
    if (this instanceof Field) {
      return ((Field) this).getFieldName();
    }
    return null;
  }

  @NonNull
  public final String getComponentName() {
    return componentInfo.getComponentName();
  }

  @NonNull
  public final ImmutableBuilder getComponentInfo() {
    return this.componentInfo;
  }

  /**
   * Chooses the label by runtime type: a Field reads the Label entry of the help-text document for
   * its data item, a Variable reuses getName (null unless overridden, since only Field is handled
   * there), and a Constant uses its own getLabel, which defaults to "Constant".
   */
  public String getLabel(NwContext nwCtx) {
    if (this instanceof Field) {
      final Document synonym = GenerationUtilities.getHelpText(nwCtx, ((Field) this).getDataItemName());
      return synonym.getString("Label");
    } else if (this instanceof Variable) {
      return getName();
    } else if (this instanceof Constant) {
      return ((Constant) this).getLabel();
    }
    return null;
  }

  @Override
  public String toString() {
    return getDisplayValue();
  }

  /**
   * Backs both toString and the default getTextValue, so overriding it changes how the component
   * prints and how it reads as text.
   */
  public abstract String getDisplayValue();

  @Nullable
  public String getTextValue() throws NwSysLBRunTimeException {
    return getDisplayValue();
  }

  public abstract Double getNumericValue() throws NwSysLBRunTimeException;

  @LogicBlocks
  public abstract Object getValue() throws NwSysLBRunTimeException;

  @LogicBlocks
  public abstract void setValue(@Nullable Object value) throws NwSysLBRunTimeException;

  /**
   * Java picks this overload when the argument's static type is Component; it copies the other
   * component's current value, and a null component becomes a null value instead of failing.
   */
  public void setValue(@Nullable Component value) throws NwSysLBRunTimeException {
    setValue(value == null ? null : value.getValue());
  }

  /**
   * Only Field components load from the data source; for any other type this is a no-op, and
   * updateDataSource below follows the same rule for writing back.
   */
  @LogicBlocks
  public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
    if (this instanceof Field) {
      ((Field) this).setFieldValueFromDSN(dsnProvider);
    }
  }

  @LogicBlocks
  public void updateDataSource(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
    if (this instanceof Field) {
      ((Field) this).updateDataSourceFromField(dsnProvider);
    }
  }

  /**
   * The default add and remove ignore their argument, so calling them on a component that does not
   * override them has no effect.
   */
  public void add(Object value) throws NwSysLBRunTimeException {
    // Do nothing
  }

  public void remove(Object value) throws NwSysLBRunTimeException {
    // Do nothing
  }

  /**
   * Throws NullPointerException with a message naming the value, for example valueName "dataType"
   * gives "Internal Logic Block Server Error. dataType is missing.".
   */
  protected static void errorIfValueIsNull(@NonNull String valueName, @Nullable Object value) {
    Objects.requireNonNull(value, "Internal Logic Block Server Error. " + valueName + " is missing.");
  }

  //
  // Logic Blocks Data Type enum
  //
  public enum LBDataType {
    TEXT("text"),
    NUMBER("number"),
    DATE("date"),
    DATESTRING("datestring"),
    DATETIME("datetime"),
    CURRENCY("currency"),
    NAME("name"),
    ADDRESS("address"),
    TIME("time"),
    TRUEFALSE("truefalse"),
    OBJECT("object"),
    PICTURE("picture"),
    TRANSLATABLE_TEXT("translatabletext"),
    TRANSLATABLE_TEXT_AREA("translatabletextarea"),
    TRANSLATABLE_TEXT_EDITOR("translatabletexteditor"),
    SCHEMALIST("schemalist"),
    TEXTEDITOR("texteditor"),
    SCHEMA_LOOKUP("schema lookup"),
    EMAIL("email"),
    PHONE("phone"),
    ID("id"),
    TEXTAREA("textarea"),
    LABEL("label"),
    LINK("link"),
    ENTRYMODE("entrymode"),
    CALENDAR("calendar");

    /**
     * Built once at class load from every constant's code; toUnmodifiableMap throws on duplicate
     * keys, so each code must stay unique, and every code is lowercase, which is what lets get
     * match regardless of case.
     */
    private static final Map<String, LBDataType> ENUMS =
        Stream.of(LBDataType.values()).collect(Collectors.toUnmodifiableMap(LBDataType::getDataType, type -> type));
    private final String dataType;

    LBDataType(String dataType) {
      this.dataType = dataType;
    }

    @NwDataEnumValueFrom
    public String getDataType() {
      return this.dataType;
    }

    /**
     * Lowercasing uses the default locale; "Number" becomes "number" and returns NUMBER, while an
     * unknown code such as "numeric" returns null.
     */
    @NwDataEnumValueOf
    public static LBDataType get(String dataType) {
      // Null input returns null; empty input skips lowercasing and looks up as is, which returns
      // null since no key is empty.
      if (StringUtils.isNotEmpty(dataType)) {
        dataType = dataType.toLowerCase();
      }
      return dataType == null ? null : ENUMS.get(dataType);
    }
  }

  public enum LBValueSubType {
    CODE("code"),
    AMOUNT("amount");

    private final String valueSubType;

    LBValueSubType(String valueSubType) {
      this.valueSubType = valueSubType;
    }

    public String getValueSubType() {
      return valueSubType;
    }
  }

  /**
   * Mutable, fluent description of a component; each setter returns this so calls can be chained
   * before build, and the data-type setter is spelled setDatatype.
   */
  public final static class Builder {

    private String value;
    private String valueType;
    private String dataType;
    private String docSourceName;
    private String dataItemName;
    private String name;
    private String valueSubType;
    private Component parent;
    private String lookupType;
    private String lookupName;
    private Component nestedInput;

    public Builder() {
    }

    /**
     * Copies every field of a snapshot, letting a caller derive a modified description from an
     * existing component's info while the snapshot itself stays unchanged.
     */
    public Builder(ImmutableBuilder immutableBuilder) {
      this.value = immutableBuilder.getValue();
      this.valueType = immutableBuilder.getValueType();
      this.dataType = immutableBuilder.getDataType();
      this.docSourceName = immutableBuilder.getDocSourceName();
      this.dataItemName = immutableBuilder.getDataItemName();
      this.name = immutableBuilder.getName();
      this.valueSubType = immutableBuilder.getValueSubType();
      this.parent = immutableBuilder.getParent();
      this.lookupType = immutableBuilder.getLookupType();
      this.lookupName = immutableBuilder.getLookupName();
      this.nestedInput = immutableBuilder.getNestedInput();
    }

    /**
     * Finds the component provider itself: it takes the first entry of the context's logic-block
     * call stack, casts that entry's block to MetadataDrivenLogicBlock (a ClassCastException if it
     * is another kind) and delegates to the three-argument build.
     */
    @Deprecated(forRemoval = true)
    public Component build(NwContext nwCtx, LogicBlockDSNProvider dsnProvider) {
      LogicBlockCallStack.StackEntry logicBlockCallStackEntry = nwCtx.getLBContext().getLogicBlockCallStack().getStack()
          .getFirst();
      MetadataDrivenLogicBlock logicBlock = (MetadataDrivenLogicBlock) logicBlockCallStackEntry.getLbBase();
      LogicBlockComponentProvider componentProvider = logicBlock.getComponentProvider();
      return build(nwCtx, dsnProvider, componentProvider);
    }

    @NonNull
    public Component build(NwContext nwCtx, LogicBlockDSNProvider dsnProvider,
                           LogicBlockComponentProvider componentProvider) {
      // The snapshot, including its component name, is taken before the factory runs, so setters
      // called on this Builder afterwards do not affect the built component.
      final Component.ImmutableBuilder immutableBuilder = new Component.ImmutableBuilder(this);
      final Component component = ComponentFactory.createComponent(nwCtx, immutableBuilder, dsnProvider, componentProvider);
      component.componentInfo = immutableBuilder;
      return component;
    }

    /**
     * Without a parent the name uses this builder's own value type, value, data type and doc
     * source; with a parent those four come from the parent's stored info, while the subtype and
     * the nested input's name always come from this builder, so two children of one parent with
     * subtypes amount and code differ only in the subtype passed. The parent must already have its
     * componentInfo set.
     */
    @NonNull
    public String getComponentName() {
      if (this.parent == null) {
        return ComponentNameFactory.buildComponentName(this.valueType, this.valueSubType,
            this.value, this.dataType, this.docSourceName, this.nestedInput == null ? null : this.nestedInput.getComponentName());
      } else {
        final Component.ImmutableBuilder parentInfo = this.parent.getComponentInfo();
        return ComponentNameFactory.buildComponentName(parentInfo.getValueType(), this.valueSubType,
            parentInfo.getValue(), parentInfo.getDataType(), parentInfo.getDocSourceName(),
            this.nestedInput == null ? null : this.nestedInput.getComponentName());
      }
    }

    public String getValue() {
      return this.value;
    }

    public Builder setValue(String value) {
      this.value = value;
      return this;
    }

    public String getValueType() {
      return this.valueType;
    }

    public Builder setValueType(String valueType) {
      this.valueType = valueType;
      return this;
    }

    public String getDataItemName() {
      return this.dataItemName;
    }

    public Builder setDataItemName(String dataItemName) {
      this.dataItemName = dataItemName;
      return this;
    }

    public String getName() {
      return this.name;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public String getDocSourceName() {
      return this.docSourceName;
    }

    public Builder setDocSourceName(String docSourceName) {
      this.docSourceName = docSourceName;
      return this;
    }

    public String getDataType() {
      return this.dataType;
    }

    public Builder setDatatype(String datatype) {
      this.dataType = datatype;
      return this;
    }

    public String getValueSubType() {
      return this.valueSubType;
    }

    public Builder setValueSubType(String valueSubType) {
      this.valueSubType = valueSubType;
      return this;
    }

    public String getLookupType() {
      return this.lookupType;
    }

    public Builder setLookupType(String lookupType) {
      this.lookupType = lookupType;
      return this;
    }

    public String getLookupName() {
      return this.lookupName;
    }

    public Builder setLookupName(String lookupName) {
      this.lookupName = lookupName;
      return this;
    }

    public Component getParent() {
      return this.parent;
    }

    public Builder setParent(Component parent) {
      this.parent = parent;
      return this;
    }

    public Component getNestedInput() {
      return this.nestedInput;
    }

    public Component.Builder setNestedInput(Component nestedInput) {
      this.nestedInput = nestedInput;
      return this;
    }
  }

  /**
   * Read-only snapshot of a Builder; its constructor is private, so only code inside Component can
   * create one, which happens in build.
   */
  public final static class ImmutableBuilder {
    private final String value;
    private final String valueType;
    private final String dataType;
    private final String docSourceName;
    private final String dataItemName;
    private final String name;
    private final String valueSubType;
    private final Component parent;
    private final String lookupType;
    private final String lookupName;
    private final Component nestedInput;
    private final String componentName;

    private ImmutableBuilder(Component.Builder builder) {
      this.value = builder.value;
      this.valueType = builder.valueType;
      this.dataType = builder.dataType;
      this.docSourceName = builder.docSourceName;
      this.dataItemName = builder.dataItemName;
      this.name = builder.name;
      this.valueSubType = builder.valueSubType;
      this.parent = builder.parent;
      this.lookupType = builder.lookupType;
      this.lookupName = builder.lookupName;
      this.nestedInput = builder.nestedInput;
      // Computed once here from the builder's state, including the nested input's current name,
      // then returned unchanged by getComponentName; ComponentFactory uses it as the cache key.
      this.componentName = builder.getComponentName();
    }

    public String getValue() {
      return value;
    }

    public String getValueType() {
      return valueType;
    }

    public String getDataType() {
      return dataType;
    }

    public String getDocSourceName() {
      return docSourceName;
    }

    public String getDataItemName() {
      return dataItemName;
    }

    public String getName() {
      return name;
    }

    public String getValueSubType() {
      return valueSubType;
    }

    public Component getParent() {
      return parent;
    }

    public String getLookupType() {
      return lookupType;
    }

    public String getLookupName() {
      return lookupName;
    }

    public Component getNestedInput() {
      return nestedInput;
    }

    @NonNull
    public String getComponentName() {
      return componentName;
    }
  }
}
