/*
 * Maps one record of the "LogicBlocks" tenant-core table to an immutable object, with each
 * annotated field bound to a stored key through NwDataField. Objects come either from the data
 * layer, through the no-argument constructor followed by postDeserialize, or from code through
 * Builder, which supplies only name, family, module, block type and block data and leaves every
 * other field at a fixed default. postDeserialize derives the four access flags from
 * PublicPrivate, the block type and SystemGroup. The Builder constructor leaves PublicPrivate null
 * and does not call postDeserialize, so built objects keep the default flags. Static accessors
 * describe the table without needing an instance.
 */
package net.sysaza.logicblocks.lbcaller.metadataobjects;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.lbcaller.MetadataSourcedFields;
import net.sysaza.logicblocks.lbcaller.metadataobjects.subtables.LogicBlockExtensionSub;
import net.sysaza.metadata.framework.MetadataObject;
import net.sysaza.metadata.tables.NwGenericTenantCoreObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The unique key "LogicBlock" is the same key the name field is bound to and the value
 * getLiteralNameField returns, so the three must change together.
 */
@NwDataEnabled(table = "LogicBlocks", uniqueKey = "LogicBlock")
public class LogicBlock extends NwGenericTenantCoreObject implements MetadataObject, MetadataSourcedFields {
	
	private static final BdmType LB_TABLE_TYPE = BdmType.TENANTCORE;
	private static final Map.Entry<String, BdmType> LB_TABLE_ENTRY = Map.entry("LogicBlocks", LB_TABLE_TYPE);
	/**
	 * Covers only five keys, two of which (nwId, nwTenantStripe) are not declared in this class.
	 * Map.of builds an unmodifiable map and fails at class load on a duplicate key, and
	 * getFieldTypeMap hands out this same instance.
	 */
	private static final Map<String, NwDataFieldType> LB_FIELD_TYPES_MAP = Map.of(
			"LogicBlock", NwDataFieldType.TEXT,
			"Lifecycle", NwDataFieldType.TEXT,
			"nwId", NwDataFieldType.ID,
			"SystemGroup", NwDataFieldType.TEXT,
			"nwTenantStripe", NwDataFieldType.TEXT);
	
	@NwDataField(key = "LogicBlock", type = NwDataFieldType.TEXT, required = true)
	private final String name;
	
	@NwDataField(key = "BlockVersion", type = NwDataFieldType.TEXT)
	private final String blockVersion;
	
	@NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT, intern = true)
	private final String tableSchema;
	
	@NwDataField(key = "ObjectOwner", type = NwDataFieldType.TEXT, intern = true)
	private final String objectOwner;
	
	@NwDataField(key = "BaseObjectStamp", type = NwDataFieldType.TEXT)
	private final String baseObjectStamp;
	
	@NwDataField(key = "LogicBlockData", type = NwDataFieldType.OBJECT)
	private final Document logicBlockData;
	
	@NwDataField(key = "BuildMessage", type = NwDataFieldType.TEXT)
	private final String buildMessage;
	
	@NwDataField(key = "FieldUsageXref", type = NwDataFieldType.OBJECT)
	private final Document fieldUsageXref;
	
	@NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT, required = true, intern = true)
	private final String module;
	
	@NwDataField(key = "LogicBlockArchetype", type = NwDataFieldType.TEXT, intern = true)
	private final String archetype;
	
	@NwDataField(key = "HDHeaderTableSchema", type = NwDataFieldType.TEXT, intern = true)
	private final String hDHeaderTableSchema;
	
	@NwDataField(key = "HDDetailTableSchema", type = NwDataFieldType.TEXT, intern = true)
	private final String hDDetailTableSchema;
	
	@NwDataField(key = "ParentObjectBlock", type = NwDataFieldType.TEXT)
	private final String parentObjectBlock;
	
	@NwDataField(key = "LBGenBootstrap", type = NwDataFieldType.TRUEFALSE)
	private final Boolean isBootstrap;
	
	@NwDataField(key = "PublicPrivate", type = NwDataFieldType.TEXT, intern = true)
	private final String publicPrivate;
	
	@NwDataField(key = "SecBlock", type = NwDataFieldType.TRUEFALSE)
	private final Boolean secBlock;
	
	/**
	 * Annotated as TEXT but held as the LogicBlockType enum, so a stored value must convert to an
	 * enum constant.
	 */
	@NwDataField(key = "BlockType", type = NwDataFieldType.TEXT)
	private final LogicBlockType blockType;
	
	@NwDataField(key = "LogicBlockTag", type = NwDataFieldType.MULTISELECT_TEXT)
	private final List<String> logicBlockTag;
	
	@NwDataField(key = "DraftMode", type = NwDataFieldType.TRUEFALSE)
	private final Boolean draftMode;
	
	@NwDataField(key = "LogicBlockSecurityGroup", type = NwDataFieldType.TEXT, intern = true)
	private final String securityGroup;
	
	@NwDataField(key = "LbRequireNewTxn", type = NwDataFieldType.TRUEFALSE)
	private final Boolean requireNewTxn;
	
	@NwDataField(key = "LogicBlockVersion", type = NwDataFieldType.TEXT)
	private final String version;
	
	@NwDataField(key = "UserLock", type = NwDataFieldType.TEXT)
	private final String userLock;
	
	@NwDataField(key = "ObjectStatus", type = NwDataFieldType.TEXT, intern = true)
	private final String objectStatus;
	
	/**
	 * Held as family; postDeserialize tests it for a "Next" prefix and for "Playpen" when setting
	 * the secured flags.
	 */
	@NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT, required = true, intern = true)
	private final String family;
	
	@NwDataField(key = "UseNATEContainer", type = NwDataFieldType.TRUEFALSE)
	private final Boolean useNATEContainer;
	
	@NwDataField(key = "SaveSource", type = NwDataFieldType.TRUEFALSE)
	private final Boolean saveSource;
	
	@NwDataField(key = "IsExtension", type = NwDataFieldType.TRUEFALSE)
	private final Boolean isExtension;
	
	@NwDataField(key = "ParentCommitId", type = NwDataFieldType.ID)
	private final String parentCommitId;
	
	@NwDataField(key = "CurrentCommitId", type = NwDataFieldType.ID)
	private final String currentCommitId;
	
	@NwDataField(key = "FullyQualifiedName", type = NwDataFieldType.TEXT)
	private final String fullyQualifiedName;
	
	@NwDataField(key = "IsLocalization", type = NwDataFieldType.TRUEFALSE)
	private final Boolean isLocalization;
	
	@NwDataField(key = "HandThrown", type = NwDataFieldType.TRUEFALSE)
	private final Boolean handThrown;
	
	@NwDataField(key = "IsCustomization", type = NwDataFieldType.TRUEFALSE)
	private final Boolean isCustomization;
	
	@NwDataField(key = "CustomPattern", type = NwDataFieldType.TEXT, intern = true)
	private final String customPattern;
	
    @NwDataField(key = "LogicBlockExtensionSub", type = NwDataFieldType.SUBTABLE)
	private final List<LogicBlockExtensionSub> logicBlockExtensionSub;
	
	/**
	 * These four flags carry no NwDataField annotation, so they are not stored; only
	 * postDeserialize changes them, and only from these defaults.
	 */
	private boolean allowRead = true;
	private boolean allowMods = true;
	private boolean secured = false;
	private boolean forceSecured = false;
	
	/**
	 * Package-private so that only same-package code, such as the data layer, can create an empty
	 * record. Every final field must be assigned here: each gets null except blockType, which
	 * starts as TRANS, and requireNewTxn, useNATEContainer, saveSource, isExtension,
	 * isLocalization, handThrown and isCustomization, which start as false.
	 */
	LogicBlock() {
		name = null;
		blockVersion = null;
		tableSchema = null;
		objectOwner = null;
		baseObjectStamp = null;
		logicBlockData = null;
		buildMessage = null;
		fieldUsageXref = null;
		module = null;
		archetype = null;
		hDHeaderTableSchema = null;
		hDDetailTableSchema = null;
		parentObjectBlock = null;
		isBootstrap = null;
		publicPrivate = null;
		secBlock = null;
		blockType = LogicBlockType.TRANS;
		logicBlockTag = null;
		draftMode = null;
		securityGroup = null;
		requireNewTxn = false;
		version = null;
		userLock = null;
		objectStatus = null;
		family = null;
		useNATEContainer = false;
		saveSource = false;
		isExtension = false;
		parentCommitId = null;
		currentCommitId = null;
		fullyQualifiedName = null;
		isLocalization = false;
		handThrown = false;
		isCustomization = false;
		customPattern = null;
		logicBlockExtensionSub = null;
	}
	
	public static BdmType getTableType() {
		return LB_TABLE_TYPE;
	}
	
	public static Map<String, NwDataFieldType> getFieldTypeMap() {
		return LB_FIELD_TYPES_MAP;
	}
	
	public static Map.Entry<String, BdmType> getTableEntry() {
		return LB_TABLE_ENTRY;
	}
	
	@Override
	public @NonNull String getName() {
		return name;
	}
	
	/**
	 * Must match the uniqueKey in the class annotation and the key of the name field.
	 */
	public @NonNull String getLiteralNameField() {
		return "LogicBlock";
	}
	
	public @NonNull String getTableName() {
		return "LogicBlocks";
	}
	
	public String getBlockVersion() {
		return blockVersion;
	}
	
	@Override
	public String getTableSchema() {
		return tableSchema;
	}
	
	public String getObjectOwner() {
		return objectOwner;
	}
	
	public String getBaseObjectStamp() {
		return baseObjectStamp;
	}
	
	public Document getLogicBlockData() {
		return logicBlockData;
	}
	
	public String getBuildMessage() {
		return buildMessage;
	}
	
	public Document getFieldUsageXref() {
		return fieldUsageXref;
	}
	
	public String getModule() {
		return module;
	}
	
	public String getArchetype() {
		return archetype;
	}
	
	public String getHDHeaderTableSchema() {
		return hDHeaderTableSchema;
	}
	
	public String getHDDetailTableSchema() {
		return hDDetailTableSchema;
	}
	
	public String getParentObjectBlock() {
		return parentObjectBlock;
	}
	
	/**
	 * Returns the isBootstrap field, which is stored under the LBGenBootstrap key.
	 */
	public Boolean getLBGenBootstrap() {
		return isBootstrap;
	}
	
	public String getPublicPrivate() {
		return publicPrivate;
	}
	
	public Boolean getSecBlock() {
		return secBlock;
	}
	
	@Override
	public LogicBlockType getBlockType() {
		return blockType;
	}
	
	public List<String> getLogicBlockTag() {
		return logicBlockTag;
	}
	
	public Boolean getDraftMode() {
		return draftMode;
	}
	
	@Override
	public String getSecurityGroup() {
		return securityGroup;
	}
	
	@Override
	public Boolean getRequireNewTxn() {
		return requireNewTxn;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getUserLock() {
		return userLock;
	}
	
	public String getObjectStatus() {
		return objectStatus;
	}
	
	@Override
	public String getFamily() {
		return family;
	}
	
	@Override
	public Boolean getUseNATEContainer() {
		return useNATEContainer;
	}
	
	public Boolean getSaveSource() {
		return saveSource;
	}
	
	/**
	 * Unboxes the Boolean field to a primitive, which would throw NullPointerException if it held
	 * null; both constructors start it at false.
	 */
	public boolean isExtension() {
		return isExtension;
	}
	
	public String getParentCommitId() {
		return parentCommitId;
	}
	
	public String getCurrentCommitId() {
		return currentCommitId;
	}
	
	@Override
	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}
	
	/**
	 * Unboxes like isExtension; both constructors start the field at false.
	 */
	public boolean isLocalization() {
		return isLocalization;
	}
	
	/**
	 * Unboxes the Boolean handThrown field, which both constructors start at false.
	 */
	@Override
	public boolean isHandThrown() {
		return handThrown;
	}
	
	public Boolean getIsCustomization() {
		return isCustomization;
	}
	
	public String getCustomPattern() {
		return customPattern;
	}
	
	public List<LogicBlockExtensionSub> getLogicBlockExtensionSub() {
		return logicBlockExtensionSub;
	}
	
	@Override
	public boolean isSpecialization() {
		// True for an extension or a localization; a customization alone does not count.
		return isExtension || isLocalization;
	}
	
	@Override
	public boolean isAllowRead() {
		return allowRead;
	}
	
	@Override
	public boolean isAllowMods() {
		return allowMods;
	}
	
	@Override
	public boolean isSecured() {
		return secured;
	}
	
	@Override
	public boolean isForceSecured() {
		return forceSecured;
	}
	
	@Override
	public boolean isPublic() {
		// Case-sensitive: only "PUB" or "SEC" match, so "pub" or a null value gives false.
		return StringUtils.equalsAny(publicPrivate, "PUB", "SEC");
	}
	
	@NwDataPostDeserialization
	private void postDeserialize() {
		// A block that is not public skips every rule below and keeps allowRead and allowMods true
		// and both secured flags false.
		if (isPublic()) {
			// These seven types stay readable; a public block of any other type falls to the else
			// branch and loses both read and modification.
			if (getBlockType() == LogicBlockType.TRANS || getBlockType() == LogicBlockType.ASYNC
					|| getBlockType() == LogicBlockType.BACK || getBlockType() == LogicBlockType.VALID
					|| getBlockType() == LogicBlockType.TEST || getBlockType() == LogicBlockType.CONV
					|| getBlockType() == LogicBlockType.FINAL) {
				
				// The "Next" prefix test ignores case and wins over the SEC rule below. For
				// example, family "NextGen", type TRANS and "PUB" give forceSecured and secured
				// true, while a CONV block in the same family moves on to the SEC test.
				if (StringUtils.startsWithIgnoreCase(family, "Next") && getBlockType() != LogicBlockType.CONV) {
					forceSecured = true;
					secured = true;
				} else if (StringUtils.equalsAny(publicPrivate, "SEC") && !StringUtils.equalsIgnoreCase(family, "Playpen")) {
					secured = true;
				}
				// Runs after either secured branch, so a public VALID block stays readable but can
				// never be modified, whether or not it is secured.
				if (getBlockType() == LogicBlockType.VALID) {
					allowMods = false;
				}
			} else {
				allowRead = false;
				allowMods = false;
			}
		}
	}
	
	/**
	 * Copies only the five values the Builder holds. All other fields get the same defaults as the
	 * no-argument constructor, and PublicPrivate stays null.
	 */
	private LogicBlock(Builder builder) {
		name = builder.name;
		blockVersion = null;
		tableSchema = null;
		objectOwner = null;
		baseObjectStamp = null;
		// Converts the builder's contract object into a BSON Document so it is held in the same
		// form as a deserialized record; a null contract stays null rather than becoming an empty
		// document.
		logicBlockData = builder.logicBlockData == null ? null
				: NwDataUtils.objectToDocumentUnchecked(builder.logicBlockData);
		buildMessage = null;
		fieldUsageXref = null;
		module = builder.module;
		archetype = null;
		hDHeaderTableSchema = null;
		hDDetailTableSchema = null;
		parentObjectBlock = null;
		isBootstrap = null;
		publicPrivate = null;
		secBlock = null;
		// No null check, so passing null to setBlockType leaves blockType null.
		blockType = builder.blockType;
		logicBlockTag = null;
		draftMode = null;
		securityGroup = null;
		requireNewTxn = false;
		version = null;
		userLock = null;
		objectStatus = null;
		family = builder.family;
		useNATEContainer = false;
		saveSource = false;
		isExtension = false;
		parentCommitId = null;
		currentCommitId = null;
		fullyQualifiedName = null;
		isLocalization = false;
		handThrown = false;
		isCustomization = false;
		customPattern = null;
		logicBlockExtensionSub = null;
	}
	
	/**
	 * A mutable builder: each setter changes it in place and returns it for chaining.
	 */
	public static class Builder {
		
		private String name;
		private String family;
		private String module;
		private LogicBlockDataContract logicBlockData = null;
		/**
		 * Defaults to TRANS, the same starting type as the no-argument constructor.
		 */
		private LogicBlockType blockType = LogicBlockType.TRANS;

		/**
		 * Takes the three values the class annotates as required, although none of them is checked
		 * for null.
		 */
		public Builder(String name, String family, String module) {
			this.name = name;
			this.family = family;
			this.module = module;
		}
		
		public Builder setName(String name) {
			this.name = name;
			return this;
		}
		
		public Builder setFamily(String family) {
			this.family = family;
			return this;
		}
		
		public Builder setModule(String module) {
			this.module = module;
			return this;
		}
		
		public Builder setLogicBlockData(LogicBlockDataContract logicBlockData) {
			this.logicBlockData = logicBlockData;
			return this;
		}
		
		public Builder setBlockType(LogicBlockType blockType) {
			this.blockType = blockType;
			return this;
		}
		
		/**
		 * Each call creates a new LogicBlock from the builder's current values, so a builder can
		 * be changed and reused for more objects.
		 */
		public LogicBlock build() {
			return new LogicBlock(this);
		}
	}
}
