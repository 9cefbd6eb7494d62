/*
 * Base class for per-object-kind migration checks, plus one nested subclass per kind. The
 * constructor pulls one list of row documents out of the migration document by key and records
 * which row field names the object. validate, supplied by each subclass, walks that list when it
 * is present. For each row it first rejects an empty name, then rejects a name already seen in the
 * same list, and it throws on the first failure. A few subclasses add rules that link fields,
 * within a row or with the top-level document.
 */
package net.sysaza.systemactionvalidation.migrationvalidation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.systemactionvalidation.exceptions.NwSysMigrationValidationException;
import net.sysaza.systemactionvalidation.exceptions.NwSysMigrationValidationException.ErrorCode;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public abstract class  ObjectTransfers {
     /**
      * Key read from every row; its string value names the object being transferred and feeds both
      * the empty check and the duplicate check.
      */
     String singleRowName;
     /**
      * Names seen so far in this instance's list only. It is filled as rows are checked and never
      * cleared, so one instance serves a single pass.
      */
     Set<String> dupsCheckList = new HashSet<>();
     /**
      * Left null when the constructor's lookup returns null; every validate shown checks for null
      * first and then does nothing.
      */
     List<Document> objectTransferList;
     /**
      * Kept so subclasses can check top-level fields alongside the rows, as DataCopyTransfers does
      * with the tenant fields.
      */
     Document migrationDoc;

     /**
      * object is the key of the row list in the migration document; name is the per-row field.
      * migrationDocIn must be non-null, because the constructor calls a method on it.
      */
     public ObjectTransfers(String object, String name, Document migrationDocIn) {
        singleRowName = name;
        migrationDoc = migrationDocIn;
        objectTransferList = migrationDoc.getDocumentList(object);
    }

    /**
     * Implementations throw on the first invalid row instead of collecting every error.
     */
    public abstract void validate() throws NwException;

    /**
     * StringUtils.isEmpty is true for null and for "", so a missing name field fails here. A name
     * of " " is not empty and passes. The error carries only the list key.
     */
    void validateForEmptyRows(String transfer, Document row) throws NwException {
        if(StringUtils.isEmpty(row.getString(singleRowName)))
            throw new NwSysMigrationValidationException(ErrorCode.EMPTY_ROW, transfer);
    }

    /**
     * Set.add returns false when the value is already present. For example, rows named "Orders",
     * "Items", "Orders" fail on the third row, and the error reports the list key, the field name
     * and "Orders". Callers run the empty check first, so null never reaches the set.
     */
    void validateForDupRows(String transfer, Document row) throws NwException {
        boolean isUnique = this.dupsCheckList.add(row.getString(singleRowName));
        if (!isUnique)
            throw new NwSysMigrationValidationException(ErrorCode.DUPLICATE_ROW, transfer, singleRowName, row.getString(singleRowName));
    }


    /**
     * Application rows also carry two flags. Migrating referential integrity requires that tables
     * are included too.
     */
    public static class ApplicationTransfers extends ObjectTransfers {
        private static final String APP_TRANSFER = "ApplicationTransfer";
        private static final String APP_FIELD = "ApplicationName";
        private static final String TABLES = "IncludeTables";
        private static final String REFERNTIAL_INTEGRITY = "MigrateRef";

        public ApplicationTransfers(Document doc) {
            super(APP_TRANSFER, APP_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for(Document row: objectTransferList) {
                    validateForEmptyRows(APP_TRANSFER, row);
                    validateForDupRows(APP_TRANSFER, row);
                    // A missing flag counts as false. So {ApplicationName:"A", MigrateRef:true}
                    // with no IncludeTables throws, naming "A"; MigrateRef false or absent always
                    // passes this rule.
                    if(row.getBoolean(REFERNTIAL_INTEGRITY, false) && !row.getBoolean(TABLES, false))
                        throw new NwSysMigrationValidationException(ErrorCode.INCLUDE_REF_MISSING_INCLUDE_TABLE, row.getString(APP_FIELD));
                }
            }
        }

    }

    /**
     * Rows under AppSettingTransfer need a non-empty AppSettingName that is unique within the
     * list.
     */
    public static class AppSettingTransfers extends ObjectTransfers {
        private static final String APP_SETTING_TRANSFER = "AppSettingTransfer";
        private static final String APP_SETTING_FIELD = "AppSettingName";

        public AppSettingTransfers(Document doc) {
                super(APP_SETTING_TRANSFER, APP_SETTING_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(APP_SETTING_TRANSFER, row);
                    validateForDupRows(APP_SETTING_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under ApprovalList need a non-empty ApprovalName that is unique within the list.
     */
    public static class ApprovalTransfers extends ObjectTransfers {
        private static final String APPROVAL_TRANSFER = "ApprovalList";
        private static final String APPROVAL_FIELD = "ApprovalName";

        public ApprovalTransfers(Document doc) {
                super(APPROVAL_TRANSFER, APPROVAL_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(APPROVAL_TRANSFER, row);
                    validateForDupRows(APPROVAL_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under AutomaticNumberTansfer need a non-empty AutoNumberType that is unique within the
     * list.
     */
    public static class AutoNumTransfers extends ObjectTransfers {
        private static final String AUTO_NUM_TRANSFER = "AutomaticNumberTansfer";
        private static final String AUTO_NUM_FIELD = "AutoNumberType";

        public AutoNumTransfers(Document doc) {
            super(AUTO_NUM_TRANSFER, AUTO_NUM_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(AUTO_NUM_TRANSFER, row);
                    validateForDupRows(AUTO_NUM_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under CardList need a non-empty CardName that is unique within the list.
     */
    public static class CardTransfers extends ObjectTransfers {
        private static final String CARD_TRANSFER = "CardList";
        private static final String CARD_FIELD = "CardName";

        public CardTransfers(Document doc) {
            super(CARD_TRANSFER, CARD_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(CARD_TRANSFER, row);
                    validateForDupRows(CARD_TRANSFER, row);
                }
            }
        }
    }


    /**
     * Rows under DashboardList need a non-empty DashboardPageName that is unique within the list.
     */
    public static class DashBoardTransfers extends ObjectTransfers {
        private static final String DASHBOARD_TRANSFER = "DashboardList";
        private static final String DASHBOARD_FIELD = "DashboardPageName";

        public DashBoardTransfers(Document doc) {
            super(DASHBOARD_TRANSFER, DASHBOARD_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(DASHBOARD_TRANSFER, row);
                    validateForDupRows(DASHBOARD_TRANSFER, row);
                }
            }
        }
    }


    /**
     * Data copy rows are named by FromTable, so one source table may be copied only once per
     * request. Replacing data also needs the tenant fields on the top-level document.
     */
    public static class DataCopyTransfers extends ObjectTransfers {
        private static final String DATA_COPY = "DataCopy";
        private static final String DATA_TABLE = "FromTable";
        private static final String SOURCE_TENANT = "SourceTenant";
        private static final String TARGET_TENANT = "TargetTenant";

        public DataCopyTransfers(Document doc) {
            super(DATA_COPY, DATA_TABLE, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                // Set when any row asks for ReplaceStripe, so the tenant check below runs once for
                // the whole list rather than once per row.
                boolean containsReplace = false;
                for (Document row : objectTransferList) {
                    validateForEmptyRows(DATA_COPY, row);
                    validateForDupRows(DATA_COPY, row);
                    if(row.getBoolean("ReplaceStripe", false))
                        containsReplace = true;
                }
                // Runs only after every row has passed its own checks. For example, with two rows
                // where only the second has ReplaceStripe true and TargetTenant is missing or "",
                // both rows pass and then this throws. If no row sets ReplaceStripe, the tenants
                // are not required.
                if(containsReplace && (StringUtils.isAnyEmpty(migrationDoc.getString(SOURCE_TENANT),
                        migrationDoc.getString(TARGET_TENANT))))
                    throw new NwSysMigrationValidationException(ErrorCode.MISSING_SOURCE_TARGET_TENANT);
            }
        }
    }


    /**
     * Rows under ExportList need a non-empty ExportName that is unique within the list.
     */
    public static class DataExportTransfers extends ObjectTransfers {
        private static final String EXPORT_TRANSFER = "ExportList";
        private static final String EXPORT_FIELD = "ExportName";

        public DataExportTransfers(Document doc) {
            super(EXPORT_TRANSFER, EXPORT_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(EXPORT_TRANSFER, row);
                    validateForDupRows(EXPORT_TRANSFER, row);
                }
            }
        }
    }


    /**
     * Rows under ImportList need a non-empty DataImportName that is unique within the list.
     */
    public static class DataImportTransfers extends ObjectTransfers {
        private static final String IMPORT_TRANSFER = "ImportList";
        private static final String IMPORT_FIELD = "DataImportName";

        public DataImportTransfers(Document doc) {
            super(IMPORT_TRANSFER, IMPORT_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(IMPORT_TRANSFER, row);
                    validateForDupRows(IMPORT_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under DataItemTransfer need a non-empty DataItem that is unique within the list.
     */
    public static class DataItemTransfers extends ObjectTransfers {
        private static final String DATA_ITEM_TRANSFER = "DataItemTransfer";
        private static final String DATA_ITEM_FIELD = "DataItem";

        public DataItemTransfers(Document doc) {
            super(DATA_ITEM_TRANSFER, DATA_ITEM_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(DATA_ITEM_TRANSFER, row);
                    validateForDupRows(DATA_ITEM_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under FormatList need a non-empty FormatKeyValue that is unique within the list.
     */
    public static class FormatTransfers extends ObjectTransfers {
        private static final String FORMAT_TRANSFER = "FormatList";
        private static final String FORMAT_FIELD = "FormatKeyValue";

        public FormatTransfers(Document doc) {
            super(FORMAT_TRANSFER, FORMAT_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(FORMAT_TRANSFER, row);
                    validateForDupRows(FORMAT_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under LogicBlockTransfer need a non-empty LogicBlockLookup that is unique within the
     * list.
     */
    public static class LogicBlockTransfers extends ObjectTransfers {
        private static final String LB_TRANSFER = "LogicBlockTransfer";
        private static final String LB_FIELD = "LogicBlockLookup";

        public LogicBlockTransfers(Document doc) {
            super(LB_TRANSFER, LB_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(LB_TRANSFER, row);
                    validateForDupRows(LB_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under LookupTransfer need a non-empty LookupName that is unique within the list.
     */
    public static class LookupTransfers extends ObjectTransfers {
        private static final String LOOKUP_TRANSFER = "LookupTransfer";
        private static final String LOOKUP_FILED = "LookupName";

        public LookupTransfers(Document doc) {
            super(LOOKUP_TRANSFER, LOOKUP_FILED, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(LOOKUP_TRANSFER, row);
                    validateForDupRows(LOOKUP_TRANSFER, row);
                }
            }
        }
    }


    /**
     * Menu rows must have a non-empty MenuTitle2. Uniqueness is judged on a composite key instead
     * of the title alone, and MenuFamily and MenuModule are also required.
     */
    public static class MenuTransfers extends ObjectTransfers {
        private static final String MENU_TRANSFER = "MenuTransfer";
        private static final String MENU_FIELD = "MenuTitle2";
        private static final String MENU_FAMILY = "MenuFamily";
        private static final String MENU_MODULE = "MenuModule";
        private static final String MENU_CATEGORY = "MenuCategory2";

        public MenuTransfers(Document doc) {
            super(MENU_TRANSFER, MENU_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(MENU_TRANSFER, row);

                    // a menu is identified by title, family, module and category together
                    String nativePK = row.getString(MENU_FIELD)+row.getString(MENU_FAMILY)+row.getString(MENU_MODULE)+row.getString(MENU_CATEGORY);
                    // Java string concatenation turns a null field into the text "null". So title
                    // "Home", family "F", module "M" with no category gives the key "HomeFMnull".
                    // Two rows with the same title but different families are both accepted here.
                    boolean isUnique = this.dupsCheckList.add(nativePK);
                    if (!isUnique) {
                        throw new NwSysMigrationValidationException(ErrorCode.DUPLICATE_ROW,
                                MENU_TRANSFER, singleRowName, row.getString(singleRowName));
                    }

                    // This runs after the duplicate check, so a repeated row with no family
                    // reports a duplicate first. MenuCategory2 may be empty, and the error names
                    // only the title.
                    if (StringUtils.isAnyEmpty(row.getString(MENU_FAMILY),
                            row.getString(MENU_MODULE)))
                        throw new NwSysMigrationValidationException(ErrorCode.MISSING_ALL_MENU_FIELDS,
                                row.getString(MENU_FIELD));

                }
            }
        }
    }


    /**
     * Rows under PlannerDefinitionTransfer need a non-empty PlannerDefinitionName that is unique
     * within the list.
     */
    public static class PlannerTransfers extends ObjectTransfers {
        private static final String PLANNER_TRANSFER = "PlannerDefinitionTransfer";
        private static final String PLANNER_FIELD = "PlannerDefinitionName";

        public PlannerTransfers(Document doc) {
            super(PLANNER_TRANSFER, PLANNER_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(PLANNER_TRANSFER, row);
                    validateForDupRows(PLANNER_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under TableTransfer need a non-empty TableSchema that is unique within the list. The
     * driver runs this check first.
     */
    public static class TableTransfers extends ObjectTransfers {
        private static final String TBL_TRANSFER = "TableTransfer";
        private static final String TBL_FIELD = "TableSchema";

        public TableTransfers(Document doc) {
            super(TBL_TRANSFER, TBL_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(TBL_TRANSFER, row);
                    validateForDupRows(TBL_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under ThemeList need a non-empty ThemeName that is unique within the list.
     */
    public static class ThemeTransfers extends ObjectTransfers {
        private static final String THEME_TRANSFER = "ThemeList";
        private static final String THEME_FIELD = "ThemeName";

        public ThemeTransfers(Document doc) {
            super(THEME_TRANSFER, THEME_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(THEME_TRANSFER, row);
                    validateForDupRows(THEME_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under ViewTransfers need a non-empty ViewNameTextTL that is unique within the list.
     */
    public static class ViewTransfers extends ObjectTransfers {
        private static final String VIEW_TRANSFER = "ViewTransfers";
        private static final String VIEW_FIELD = "ViewNameTextTL";

        public ViewTransfers(Document doc) {
            super(VIEW_TRANSFER, VIEW_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(VIEW_TRANSFER, row);
                    validateForDupRows(VIEW_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under WorkflowList need a non-empty WorkflowName that is unique within the list.
     */
    public static class WorkflowTransfers extends ObjectTransfers {
        private static final String WORKFLOW_TRANSFER = "WorkflowList";
        private static final String WORKFLOW_FIELD = "WorkflowName";

        public WorkflowTransfers(Document doc) {
            super(WORKFLOW_TRANSFER, WORKFLOW_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(WORKFLOW_TRANSFER, row);
                    validateForDupRows(WORKFLOW_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under WorkflowTypeMig need a non-empty WorkflowTypeName that is unique within the list.
     */
    public static class WorkflowTypeTransfers extends ObjectTransfers {
        private static final String WORKFLOW_TYPE_TRANSFER = "WorkflowTypeMig";
        private static final String WORKFLOW_TYPE_FIELD = "WorkflowTypeName";

        public WorkflowTypeTransfers(Document doc) {
            super(WORKFLOW_TYPE_TRANSFER, WORKFLOW_TYPE_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(WORKFLOW_TYPE_TRANSFER, row);
                    validateForDupRows(WORKFLOW_TYPE_TRANSFER, row);
                }
            }
        }
    }

    /**
     * Rows under WorkflowOrchestrationTransfer need a non-empty WorkflowOrchestrationConfigProfile
     * that is unique within the list. The driver runs this check last.
     */
    public static class WorkflowOrchestrationTransfers extends ObjectTransfers {
        private static final String WORKFLOW_ORCHESTRATION_TRANSFER = "WorkflowOrchestrationTransfer";
        private static final String WORKFLOW_ORCHESTRATION_FIELD = "WorkflowOrchestrationConfigProfile";

        public WorkflowOrchestrationTransfers(Document doc) {
            super(WORKFLOW_ORCHESTRATION_TRANSFER, WORKFLOW_ORCHESTRATION_FIELD, doc);
        }

        @Override
        public void validate() throws NwException {
            if(objectTransferList != null) {
                for (Document row : objectTransferList) {
                    validateForEmptyRows(WORKFLOW_ORCHESTRATION_TRANSFER, row);
                    validateForDupRows(WORKFLOW_ORCHESTRATION_TRANSFER, row);
                }
            }
        }
    }
}
