/*
 * Builds the sender and recipient address lists for one message from an ordered list of message
 * rules. populateFromMessageRules sorts the rules by priority. It resolves each rule to addresses
 * according to the rule's format: a literal or payload email, a directory contact, a user group,
 * or a logic block. It appends the results to the list for the requested category and uses the
 * rule's next action to decide whether to continue. Each address is stored as Email transport,
 * with the contact's locale when one is known and the tenant default otherwise. The getters return
 * the live lists, so callers share and can change this object's state.
 */
package net.sysaza.messaging.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.dataaccess.utilities.WorkflowLogicBlockUtilities;
import net.sysaza.directory.DirectoryContact;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.messaging.enums.MessageRuleAddressCategory;
import net.sysaza.messaging.enums.MessageRuleNextAction;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MessageAddresses {
	/**
	 * Every list starts empty and non-null. The To, CC and BCC setters swap in the caller's list,
	 * and addAddress then appends to that list.
	 */
	private List<MessageRawAddrContact> fromAddresses = new ArrayList<>();
	private List<MessageRawAddrContact> toAddresses = new ArrayList<>();
	private List<MessageRawAddrContact> internalAddressesIfNotFound = new ArrayList<>();
	private List<MessageRawAddrContact> ccAddresses = new ArrayList<>();
	private List<MessageRawAddrContact> bccAddresses = new ArrayList<>();
	private List<MessageRawAddrContact> replyToAddresses = new ArrayList<>();

	/**
	 * Sorts the caller's list in place, so the caller sees the new order too; the lowest priority
	 * value is handled first.
	 */
	static void cleanAndSortRulesByPriority(List<MessageRule> rules) {
		rules.remove(null); // Sanitize list data
		rules.sort(Comparator.comparing(MessageRule::getPriority)); // Ascending by priority
	}

	public void populateFromMessageRules(@NonNull NwContext nwCtx, @NonNull MessageRuleAddressCategory category, @NonNull final List<MessageRule> rules, @Nullable MessagePayload messagePayload) {
		cleanAndSortRulesByPriority(rules);
		// Worked out once per call and used for any address whose own locale is unknown.
		final var tenantDefaultLocale = Locale.forLanguageTag(nwCtx.getTenantData().getDefaultLanguageTag());

		for (final MessageRule rule : rules) {
			final boolean addressWasFound;

			// Each branch sets addressWasFound, and the next-action switch below reads that value.
			switch (rule.getFormat()) {
				case Email:
					addressWasFound = addAddressFromEmail(category, rule, messagePayload, tenantDefaultLocale);
					break;
				case Directory:
					DirectoryContact directoryContact = MessageUtils.getDirectoryContactFromMsgPayload(nwCtx, messagePayload, rule);
					addressWasFound = addAddressFromDirectoryContact(category, rule, directoryContact, tenantDefaultLocale);
					break;
				case UserGroup:
					addressWasFound = addAddressesFromUserGroup(nwCtx, category, rule, tenantDefaultLocale);
					break;
				case LogicBlock:
					addressWasFound = addAddressesFromLogicBlock(nwCtx, category, rule, messagePayload, tenantDefaultLocale);
					break;
				default:
					throw new MessageRuntimeException(MessageErrorCode.ERROR_UNSUPPORTED_RULE_TYPE, category.toString());
			}

			final MessageRuleNextAction nextAction = rule.getNextAction();
			// A rule with no next action behaves like AlwaysContinue.
			if (nextAction == null) {
				continue;
			}

			// Paired cases share one test. For example, if the priority-1 rule has IfFoundStop and
			// finds an address, the method returns and the priority-2 rule is never applied; if it
			// finds nothing, the loop moves on.
			switch (nextAction) {
				case AlwaysContinue:
					break;
				case AlwaysStop:
					return;
				case IfFoundStop:
				case IfNotFoundContinue:
					if (addressWasFound) {
						return;
					}
					break;
				case IfFoundContinue:
				case IfNotFoundStop:
					if (!addressWasFound) {
						return;
					}
					break;
				// Any other next-action value ends processing.
				default:
					return;
			}
		}
	}

	/**
	 * A fixed email on the rule takes precedence; the payload field is read only when that email
	 * is empty.
	 */
	private boolean addAddressFromEmail(@NonNull MessageRuleAddressCategory category, @NonNull MessageRule rule, @Nullable MessagePayload messagePayload, @NonNull Locale tenantDefaultLocale) {
		String filterSourceField = rule.getFilterSourceField();

		if (StringUtils.isNotEmpty(rule.getEmail())) {
			addAddress(category, rule.getEmail(), tenantDefaultLocale);
			return true;
		}

		if (StringUtils.isNotEmpty(filterSourceField)) {
			String addressFromMsgPayload = MessageUtils.extractFieldValueFromMessagePayload(rule, messagePayload);

			if (StringUtils.isNotEmpty(addressFromMsgPayload)) {
				addAddress(category, addressFromMsgPayload, tenantDefaultLocale);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when the contact is null or has no address for the rule's address source and
	 * email type.
	 */
	private boolean addAddressFromDirectoryContact(@NonNull MessageRuleAddressCategory category, @NonNull MessageRule rule, @Nullable DirectoryContact directoryContact, @NonNull Locale tenantDefaultLocale) {
		String address = null;

		if (directoryContact != null) {
			address = directoryContact.getContactAddress(rule.getDirectoryAddressSource(), rule.getEmailType());
		}

		if (StringUtils.isEmpty(address)) {
			return false;
		}

		// directoryContact is non-null here, because an empty address has already returned.
		final Locale addressLocale = directoryContact.getLocale() != null ? directoryContact.getLocale() : tenantDefaultLocale;
		addAddress(category, address, addressLocale);

		return true;
	}

	private boolean addAddressesFromLogicBlock(@NonNull NwContext nwCtx, @NonNull MessageRuleAddressCategory category, @NonNull MessageRule rule, @Nullable MessagePayload messagePayload, @NonNull Locale tenantDefaultLocale) {
		// With no payload or no entries, the logic block is not run and the rule counts as not
		// found.
		if (messagePayload == null || messagePayload.getPayloadEntries().isEmpty()) {
			return false;
		}

		String filterSourcePayloadName = rule.getFilterSourcePayloadName();
		Map<String, Document> messagePayloadEntries = messagePayload.getPayloadEntries();
		Document payloadEntryToUse = null;
		String payloadTable = "";

		// The named payload entry is preferred and the first entry is the fallback. Both the entry
		// and its table name must resolve, or the rule counts as not found.
		if (StringUtils.isNotEmpty(filterSourcePayloadName)) {
			payloadEntryToUse = messagePayloadEntries.get(filterSourcePayloadName);
			payloadTable = messagePayload.getPayloadEntryTableNames().get(filterSourcePayloadName);
		} else if (StringUtils.isNotEmpty(messagePayload.getFirstPayloadEntryName())) {
			payloadEntryToUse = messagePayloadEntries.get(messagePayload.getFirstPayloadEntryName());
			payloadTable = messagePayload.getPayloadEntryTableNames().get(messagePayload.getFirstPayloadEntryName());
		}

		if (payloadEntryToUse == null || StringUtils.isEmpty(payloadTable)) {
			return false;
		}

		final String logicBlock = rule.getLogicBlock();
		try {
			WorkflowLogicBlockUtilities.callLogicBlock(nwCtx, logicBlock, payloadEntryToUse, payloadTable, new ArrayList<>(), false);
		} catch (NwException ex) {
			// Wraps the failure with the logic block name and the rule's priority.
			throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_RUNNING_LOGIC_BLOCK, logicBlock, rule.getPriority().toString());
		}

		// The logic block leaves the recipient directory ids in the context
		Set<String> recipientDirectoryIds = nwCtx.getProperty(Set.class, "workflowNotificationRecipients");
		// Cleared right after reading, so a later logic-block rule on the same context does not
		// pick up this run's ids.
		nwCtx.removeProperty("workflowNotificationRecipients");
		boolean atLeastOneAddressFound = false;

		if (recipientDirectoryIds != null) {
			// One contact with an address is enough for the rule to count as found.
			for (String directoryId : recipientDirectoryIds) {
				DirectoryContact directoryContact = MessageUtils.fetchDirectoryContactByNwId(nwCtx, directoryId);
				boolean addressFound = addAddressFromDirectoryContact(category, rule, directoryContact, tenantDefaultLocale);

				if (addressFound) {
					atLeastOneAddressFound = true;
				}
			}
		}
		return atLeastOneAddressFound;
	}

	private boolean addAddressesFromUserGroup(@NonNull NwContext nwCtx, @NonNull MessageRuleAddressCategory category, @NonNull MessageRule rule, @NonNull Locale tenantDefaultLocale) {
		boolean atLeastOneAddressFound = false;

		// Each member's contact is fetched by id, and its address is added with the contact's
		// locale or the tenant default.
		List<String> directoryNwIds = MessageUtils.fetchDirectoryNwIdsForGroup(nwCtx, rule.getGroupName());
		for (String directoryNwId : directoryNwIds) {
			DirectoryContact directoryContact = MessageUtils.fetchDirectoryContactByNwId(nwCtx, directoryNwId);
			String address = directoryContact.getContactAddress(rule.getDirectoryAddressSource(), rule.getEmailType());
			if (StringUtils.isNotEmpty(address)) {
				atLeastOneAddressFound = true;
			}
			final Locale addressLocale = directoryContact.getLocale() != null ? directoryContact.getLocale() : tenantDefaultLocale;
			if (StringUtils.isNotEmpty(address)) {
				addAddress(category, address, addressLocale);
				atLeastOneAddressFound = true;
			}
		}

		return atLeastOneAddressFound;
	}

	/**
	 * From addresses are only added here, never through rules, and a null contact is ignored.
	 */
	public void addFromAddress(@Nullable MessageRawAddrContact contact) {
		if (contact != null) {
			fromAddresses.add(contact);
		}
	}

	/**
	 * Empty addresses are skipped silently. Every stored address is typed Email, and a category
	 * without a case here throws INVALID_ADDRESS_CATEGORY.
	 */
	private void addAddress(@NonNull MessageRuleAddressCategory category, @Nullable String address, @Nullable Locale addressLocale) {
		if (StringUtils.isEmpty(address)) {
			return;
		}

		final MessageContentTransportType addressType = MessageContentTransportType.Email;

		switch (category) {
			case To:
				toAddresses.add(new MessageRawAddrContact(addressType, address, addressLocale));
				break;
			case InternalNotFound:
				internalAddressesIfNotFound.add(new MessageRawAddrContact(addressType, address, addressLocale));
				break;
			case EmailCC:
				ccAddresses.add(new MessageRawAddrContact(addressType, address, addressLocale));
				break;
			case EmailBCC:
				bccAddresses.add(new MessageRawAddrContact(addressType, address, addressLocale));
				break;
			case EmailReplyTo:
				replyToAddresses.add(new MessageRawAddrContact(addressType, address, addressLocale));
				break;
			default:
				throw new MessageRuntimeException(MessageErrorCode.INVALID_ADDRESS_CATEGORY, category.toString(), address);
		}
	}

	/**
	 * Only the To list is checked for an Email entry. For example, an empty To list with one CC
	 * address throws, while a To list built by rules always passes because addAddress types every
	 * entry as Email.
	 */
	public void validateDestinationAddresses() throws MessageRuntimeException {
		final AtomicBoolean hasEmail = new AtomicBoolean(false);

		toAddresses.forEach(address -> {
			if (address.getType() == MessageContentTransportType.Email) hasEmail.set(true);
		});

		if (!hasEmail.get() && (!ccAddresses.isEmpty() || !bccAddresses.isEmpty() || !replyToAddresses.isEmpty())) {
			throw new MessageRuntimeException(MessageErrorCode.ERROR_EMAIL_RELATED_ADDR_WITHOUT_EMAIL_IN_TO);
		}
	}

	public @NonNull List<MessageRawAddrContact> validateAndGetUnnecessaryFromAddresses() {
		final List<MessageRawAddrContact> addressesToRemove = new ArrayList<>();

		return addressesToRemove;
	}

	public void removeUnncessaryFromAddresses(@NonNull final List<MessageRawAddrContact> addressesToRemove) {
		Objects.requireNonNull(addressesToRemove, "If removing from addresses, list of addresses to remove MUST NOT null");
		// Matching uses MessageRawAddrContact equality; a null list fails before any removal.
		fromAddresses.removeIf(addressesToRemove::contains);
	}

	/**
	 * These getters return the live lists rather than copies.
	 */
	public @NonNull List<MessageRawAddrContact> getFromAddresses() {
		return fromAddresses;
	}

	public @NonNull List<MessageRawAddrContact> getToAddresses() {
		return toAddresses;
	}

	public void setToAddresses(List<MessageRawAddrContact> toAddresses) {
		this.toAddresses = toAddresses;
	}

	public @NonNull List<MessageRawAddrContact> getInternalAddressesIfNotFound() {
		return internalAddressesIfNotFound;
	}

	public @NonNull List<MessageRawAddrContact> getCcAddresses() {
		return ccAddresses;
	}

	public void setCcAddresses(List<MessageRawAddrContact> ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public @NonNull List<MessageRawAddrContact> getBccAddresses() {
		return bccAddresses;
	}

	public void setBccAddresses(List<MessageRawAddrContact> bccAddresses) {
		this.bccAddresses = bccAddresses;
	}

	public @NonNull List<MessageRawAddrContact> getReplyToAddresses() {
		return replyToAddresses;
	}
}
