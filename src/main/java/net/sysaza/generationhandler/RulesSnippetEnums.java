/*
 * Lists the rule snippet resources that RulesSnippetLoader reads. Each constant holds a file name
 * that toString returns. The loader reads snippets/<name> from the classpath and stores the text
 * under that name with its first "br_" turned into "br:". The loader keeps the constants in
 * declaration order and hashes their contents in that order, so adding, removing or reordering a
 * constant changes the snippet hash.
 */
package net.sysaza.generationhandler;

public class RulesSnippetEnums {
    /**
     * Every value must exist as a resource under the snippets folder, or the loader throws
     * INVALID_SNIPPET_FILE and the whole load fails.
     */
    public enum snippetFiles {
        ADD_NOTIFY_USER("br_addnotifyuser"),
        ADDTOSUBTABLE("br_addtosubtable"),
        ASSERTMESSAGE("br_assertmessage"),
        ASSERTRECORD("br_assertrecord"),
        ASSIGNVALUE("br_assignvalue"),
        BASE_ACTION("br_base_action"),
        BUILDDATEEVENTCRITERIA("br_builddateeventcriteria"),
        BULK_UPDATE("br_bulkupdate"),
        CLASS2("br_class2"),
        CLEAR_TEMP_TABLE("br_clear_temp_table"),
        CLEARSUBTABLE("br_clearsubtable"),
        COMMENT("br_comment"),
        CONCATENATE_TEXT("br_concatenate_text"),
        CONVERT_TIME_ZONE("br_convert_time_zone"),
        CONVERTCURRENCY("br_convertcurrency"),
        CONVERTTOTEXT("br_converttotext"),
        COPY_ATTACHMENTS("br_copyattachments"),
        CREATE_HD_STRUCTURE("br_create_hd_structure"),
        CREATE_TEMP_TABLESCHEMA("br_create_temp_tableschema"),
        DATE_MATH("br_date_math"),
        DATETIME_MATH("br_datetime_math"),
        DATETIMECOMPOSITION("br_datetimecomposition"),
        DATETIMEDECOMPOSITION("br_datetimedecomposition"),
        DEBUGTRACE("br_debugtrace"),
        DELETE_FROM_SCHEMA("br_delete_from_schema"),
        DISABLEFIELDS("br_disablefields"),
        DIVIDE("br_divide"),
        /**
         * Constant names are not derived from file names: this one loads
         * br_checksum_detect_change, so search by value, not by name, when locating a snippet
         * file.
         */
        DUMMY("br_checksum_detect_change"),
        ENABLEFIELDS("br_enablefields"),
        EXECUTABLE_ACTION("br_executableaction"),
        EXECUTE_REPORT("br_execute_report"),
        EXITLOOP("br_exitloop"),
        FETCH_ORIGINAL_RECORD("br_fetch_original_record"),
        HIDEFIELDS("br_hidefields"),
        INPUTASSIGNMENT("br_inputassignment"),
        INSERT_INTO_SCHEMA("br_insert_into_schema"),
        LEAF("br_leaf"),
        MATHEXPRESSION("br_mathexpression"),
        MINUS("br_minus"),
        MULTIPLY("br_multiply"),
        NONLEAFCALLLB("br_nonleafcalllb"),
        NONLEAFCALLLBDYNAMIC("br_nonleafcalllbdynamic"),
        NONLEAFCALLLBDYNAMIC_POST("br_nonleafcalllbdynamic_post"),
        NONLEAFCALLLBDYNAMIC_PRE("br_nonleafcalllbdynamic_pre"),
        NONLEAFCONDITIONAL("br_nonleafconditional"),
        NONLEAFCUSTOMIZELB("br_nonleafcustomizelb"),
        NONLEAFFINDBUSYSLOTS("br_nonleaffindbusyslots"),
        NONLEAFFINDDATE("br_nonleaffinddate"),
        NONLEAFFINDFREESLOT("br_nonleaffindfreeslot"),
        NONLEAFLOOP("br_nonleafloop"),
        NONLEAFLOOPMULTISELECT("br_nonleafloopmultiselect"),
        NONLEAFLOOPSUBTABLE("br_nonleafloopsubtable"),
        NONLEAFQUERY("br_nonleafquery"),
        NONLEAFQUERYERRORLIST("br_nonleafqueryerrorlist"),
        NONLEAFQUERYEXECENDPOINT("br_nonleafqueryexecendpoint"),
        NONLEAFQUERYHD("br_nonleafqueryhd"),
        NONLEAFQUERYSCHEMALOOKUP("br_nonleafqueryschemalookup"),
        NONLEAFQUERYTEMPLIST("br_nonleafquerytemplist"),
        NONLEAFTRAVERSETREE("br_nonleaftraversetree"),
        QUEUE_BACKGROUND_LB("br_queuebackgroundlb"),
        QUEUE_BUSINESS_EVENT("br_queuebusinessevent"),
        PLANNER_CLEAR_CONTEXT_TABLE("br_planner_clear_context_table"),
        PLANNER_DELETE_FROM_CONTEXT_TABLE("br_planner_delete_from_context_table"),
        PLANNER_FETCH_CONTEXT_TABLE("br_planner_fetch_context_table"),
        PLANNER_FETCH_DATA_TABLE("br_planner_fetch_data_table"),
        PLANNER_FETCH_PLANNER_ENTITIES("br_planner_fetch_planner_entities"),
        PLANNER_INSERT_INTO_CONTEXT_TABLE("br_planner_insert_into_context_table"),
        PLANNER_UPDATE_RETURN_VALUE("br_planner_update_return_value"),
        PLANNER_UPDATE_SCORE("br_planner_update_score"),
        QUEUE_COMPENSATING_TRANSACTION("br_queue_compensating_transaction"),
        RANDOM_NUMBER("br_random_number"),
        REFRESHDISPLAY("br_refreshdisplay"),
        REMOVE_COMPENSATING_TRANSACTION("br_remove_compensating_transaction"),
        REMOVERFROMSUBTABLE("br_removefromsubtable"),
        RETRIEVE_MODULE_SETTINGS("br_retrieve_module_settings"),
        /**
         * Sits among the R entries and loads br_round; the loader keeps declaration order, so this
         * text follows RETRIEVE_MODULE_SETTINGS in the hash input.
         */
        APPLY_ROUNDING_RULE("br_round"),
        SANITIZEINPUT("br_sanitizeinput"),
        SANITIZEINPUT_POST("br_sanitizeinput_post"),
        SANITIZEINPUT_PRE("br_sanitizeinput_pre"),
        SANITIZESINGLEINPUT("br_sanitizesingleinput"),
        /**
         * These BUILD entries sit out of alphabetic order; moving them would change the
         * concatenation order and so the hash.
         */
        BUILDQUERYFILTER("br_buildqueryfilter"),
        BUILDSORTCRITERA("br_buildsortcriteria"),
        BUILDLIMITVALUE("br_buildlimitvalue"),
        BUILDDYNAMICEXPRESSION("br_builddynamicexpression"),
        BUILDSELETFIELDS("br_buildselectfields"),
        SAVE_HD("br_save_hd"),
        SETMESSAGE("br_setmessage"),
        SHOWFIELDS("br_showfields"),
        STRINGMANIPULATION("br_stringmanipulation"),
        SUM("br_sum"),
        SYSTEMLIBCALL("br_systemlibcall"),
        UPDATE_SCHEMA("br_update_schema"),
        UPDATEJOBSTATUS("br_updatejobstatus"),
        WORKFLOWSTATETRANSITION("br_workflowstatetransition"),
        /**
         * A constant added after this one appends its text at the end of the hashed content, which
         * still changes the hash.
         */
        FETCHAUTONUMBER("br_autonumber");
        

        /**
         * File name without folder; also the source of the map key once the first "br_" is
         * replaced.
         */
        private String value;

        snippetFiles(String fileName) {
            this.value = fileName;
        }
        
        /**
         * Overrides the default enum name so the loader can use toString directly as the resource
         * file name, e.g. SUM yields "br_sum".
         */
        @Override
        public String toString() {
            return this.value;
        }
    }
}
