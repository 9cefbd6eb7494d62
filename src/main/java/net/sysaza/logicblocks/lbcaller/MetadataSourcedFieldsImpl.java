/*
 * Holds the metadata of one logic block as a value built through the nested Builder, whose build
 * call copies every set field into a new instance. The constructor then runs postDeserialize once.
 * That step uses the visibility code, block type and family to lower the read and modify flags or
 * raise the secured flags from their field defaults. Afterwards the getters only return stored or
 * derived values, so the flags never change after construction.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.generationrules.main.LogicBlockType;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains the fields of a LogicBlock that users of the {@link LogicBlockProcessor} should have
 * access to. The read, modify and security flags are derived from the other fields on construction.
 */
public class MetadataSourcedFieldsImpl implements MetadataSourcedFields {
	private final String family;
	private final String publicPrivate;
	private final LogicBlockType blockType;
	private final Boolean isExtension;
	private final Boolean isLocalization;
	private final String securityGroup;
	private final String name;
	private final String tableSchema;
	private final String fullyQualifiedName;
	private final Boolean handThrown;
	private final Boolean requireNewTxn;
	private final Boolean useNATEContainer;

	private MetadataSourcedFieldsImpl(Builder builder) {
		this.family = builder.family;
		this.publicPrivate = builder.publicPrivate;
		this.blockType = builder.blockType;
		this.isExtension = builder.isExtension;
		this.isLocalization = builder.isLocalization;
		this.securityGroup = builder.securityGroup;
		this.name = builder.name;
		this.tableSchema = builder.tableSchema;
		this.handThrown = builder.handThrown;
		this.fullyQualifiedName = builder.fullyQualifiedName;
		this.requireNewTxn = builder.requireNewTxn;
		this.useNATEContainer = builder.useNATEContainer;
		postDeserialize();
	}

	/**
	 * Field initializers run before the constructor body, so these defaults are in place when
	 * postDeserialize adjusts them; a block that is not public keeps all four as written.
	 */
	private boolean allowRead = true;
	private boolean allowMods = true;
	private boolean secured = false;
	private boolean forceSecured = false;

	@Override
	public String getFamily() {
		return family;
	}

	@Override
	public boolean isPublic() {
		// Case-sensitive match on the stored code: "PUB" and "SEC" count as public, while null or
		// any other value, lower case included, does not.
		return StringUtils.equalsAny(publicPrivate, new CharSequence[] { "PUB", "SEC" });
	}

	@Override
	public LogicBlockType getBlockType() {
		return blockType;
	}

	@Override
	public boolean isSpecialization() {
		// Both Builder flags must have been set, since unboxing a null Boolean here throws
		// NullPointerException.
		return isExtension || isLocalization;
	}

	@Override
	public boolean isAllowMods() {
		return allowMods;
	}

	@Override
	public boolean isAllowRead() {
		return allowRead;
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
	public String getSecurityGroup() {
		return securityGroup;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTableSchema() {
		return tableSchema;
	}

	@Override
	public boolean isHandThrown() {
		return handThrown;
	}

	@Override
	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	@Override
	public Boolean getRequireNewTxn() {
		return requireNewTxn;
	}

	@Override
	public Boolean getUseNATEContainer() {
		return useNATEContainer;
	}

	/**
	 * Called only from the constructor, after every field is copied, because it reads
	 * publicPrivate, blockType and family through the same fields the getters use.
	 */
	private void postDeserialize() {
		if (isPublic()) {
			// A public block of any type outside these seven loses both read and modify access and
			// skips the security checks below.
			if (getBlockType() != LogicBlockType.TRANS &&
					getBlockType() != LogicBlockType.ASYNC &&
					getBlockType() != LogicBlockType.BACK &&
					getBlockType() != LogicBlockType.VALID &&
					getBlockType() != LogicBlockType.TEST &&
					getBlockType() != LogicBlockType.CONV &&
					getBlockType() != LogicBlockType.FINAL) {
				allowRead = false;
				allowMods = false;
			} else {
				/*
				 * #1 Any record with the family starting with next is
				 * considered secured, unless it's a CONV. #2 Any record that
				 * is explicitly secured receives the secured flag (isPublic &&
				 * isSecured) #3 Any record with the family playpen is
				 * unsecured, even if it's otherwise considered secured.
				 */
				if (StringUtils.startsWithIgnoreCase(family, "Next")
						&& getBlockType() != LogicBlockType.CONV) {
					// Example: publicPrivate "PUB", family "nextOrders" and type TRANS give
					// forceSecured and secured true; the same family with type CONV falls through
					// to the SEC check instead.
					forceSecured = true;
					secured = true;
				} else if (StringUtils.equalsAny(publicPrivate, new CharSequence[] { "SEC" })
						&& !StringUtils.equalsIgnoreCase(family, "Playpen")) {
					// Example: "SEC" with family "PLAYPEN" leaves secured false because the family
					// compare ignores case, whereas "SEC" with family "Sales" sets it.
					secured = true;
				}

				// Runs after the security branch, so a VALID block can be both secured and
				// unmodifiable while allowRead stays true.
				if (getBlockType() == LogicBlockType.VALID) {
					allowMods = false;
				}
			}
		}
	}

	/**
	 * Setters are package-private and return this for chaining; any field left unset reaches the
	 * instance as null.
	 */
	public static class Builder {
		private String family;
		private String publicPrivate;
		private LogicBlockType blockType;
		private Boolean isExtension;
		private Boolean isLocalization;
		private String securityGroup;
		private String name;
		private String tableSchema;
		private Boolean handThrown;
		private String fullyQualifiedName;
		private Boolean requireNewTxn;
		private Boolean useNATEContainer;

		Builder setFamily(String family) {
			this.family = family;
			return this;
		}

		Builder setPublicPrivate(String publicPrivate) {
			this.publicPrivate = publicPrivate;
			return this;
		}

		Builder setBlockType(LogicBlockType blockType) {
			this.blockType = blockType;
			return this;
		}

		Builder setIsExtension(Boolean isExtension) {
			this.isExtension = isExtension;
			return this;
		}

		Builder setIsLocalization(Boolean isLocalization) {
			this.isLocalization = isLocalization;
			return this;
		}

		Builder setSecurityGroup(String securityGroup) {
			this.securityGroup = securityGroup;
			return this;
		}

		Builder setName(String name) {
			this.name = name;
			return this;
		}

		Builder setTableSchema(String tableSchema) {
			this.tableSchema = tableSchema;
			return this;
		}

		Builder setHandThrown(Boolean handThrown) {
			this.handThrown = handThrown;
			return this;
		}

		Builder setFullyQualifiedName(String fullyQualifiedName) {
			this.fullyQualifiedName = fullyQualifiedName;
			return this;
		}

		Builder setRequireNewTxn(Boolean requireNewTxn) {
			this.requireNewTxn = requireNewTxn;
			return this;
		}

		Builder setUseNATEContainer(Boolean useNATEContainer) {
			this.useNATEContainer = useNATEContainer;
			return this;
		}

		/**
		 * Each call creates a new instance and reruns the flag derivation, so one Builder can
		 * yield several instances from the same inputs.
		 */
		MetadataSourcedFieldsImpl build() {
			return new MetadataSourcedFieldsImpl(this);
		};
	}

}
