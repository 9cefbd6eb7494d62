/*
 * Shared string keys for specialization data: two table names, sub-table and item key pairs for
 * solution families and menu pages, and the field keys for solution name, activation email,
 * customized applications and localization.
 */
package net.sysaza.specializations;

public class SpecializationsConstants {
    
    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private SpecializationsConstants(){}
    
    public static final String SOLUTION_DEFINITIONS_TABLE_NAME = "SolutionDefinitions";
    public static final String LOCALIZATION_DEFINITIONS_TABLE_NAME = "LocalizationDefinitions";
    
    public static final String FAMILY_SUB_TABLE_KEY = "SolutionFamilySubTable";
    public static final String SOLUTION_FAMILY_KEY = "SolutionFamily";
    
    public static final String MENU_PAGES_SUB_TABLE_KEY = "SolutionMenuPages";
    public static final String MENU_PAGE_KEY = "MenuPage";
    
    public static final String SOLUTION_NAME_KEY = "SolutionName";
    public static final String ACTIVATION_EMAIL_KEY = "SpecializationActivationEmail";
    public static final String CUSTOMIZED_APPLICATIONS = "CustomizedApplications";
    public static final String LOCALIZATION_NAME_KEY = "LocalizationDefinition";
}
