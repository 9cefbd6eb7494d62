/*
 * Produces Java source text for a data class backed by a table, reading each field's name and type
 * from table metadata through BdmProcessor. Both public methods share one pipeline: a header
 * holding the license block, imports, the NwDataEnabled annotation and the class declaration, then
 * annotated fields, getters and optional setters. Each part is collected in its own StringBuilder,
 * and the parts are joined in that order before a closing brace. Fields whose metadata type has no
 * entry in nwTypeToJava are skipped and reported as comment lines at the very top of the output.
 */
package net.sysaza.dataaccess.workflow;

import java.util.HashMap;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeValidationException;
import net.sysaza.metadata.objects.NwLoadableCloudAdminObject;
import net.sysaza.metadata.objects.NwLoadableCloudAuthObject;
import net.sysaza.metadata.objects.NwLoadableCloudCoreAdminObject;
import net.sysaza.metadata.objects.NwLoadableCloudTenantAdminObject;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.metadata.objects.NwLoadableTenantCoreObject;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Generator to automatically generate NwData POJOs from table metadata
 */
public final class NwDataPOJOGenerator {
    private NwDataPOJOGenerator(){
    }

    /**
     * Built once when the class loads. Keys must match the metadata type names exactly, including
     * case and the space in Schema Lookup.
     */
    static final HashMap<String, String> nwTypeToJava = getNwTypeToJavaMap();

    /**
     * Emits only the listed fields, in the order given. A name with no metadata entry throws
     * FIELD_DOES_NOT_EXIST, which stops generation even when earlier fields were valid.
     */
    public static String generatePojoClass(String table, String className, Iterable<String> fieldsToAdd,
                                           boolean extendsNwGenericObject, boolean generateSetters,
                                           NwContext nwCtx) throws NwException {
        StringBuilder warningSb = new StringBuilder();
        StringBuilder fieldSb = new StringBuilder();
        StringBuilder getterSb = new StringBuilder();
        StringBuilder setterSb = new StringBuilder();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        addHeader(table, className, fieldSb, extendsNwGenericObject, bdm.getBdmType());

        for(String field: fieldsToAdd){
            DataDictBuilder dataItem = bdm.getDataItem(field);

            if(dataItem == null){
                throw new WorkflowTypeValidationException(WorkflowTypeValidationException.ErrorCode.FIELD_DOES_NOT_EXIST, field, table);
            }

            // Checked before any builder is written to, so an unsupported field leaves no partial
            // declaration, getter or setter behind.
            if(!nwTypeToJava.containsKey(dataItem.getType())){
                warningSb.append("//TODO: Data type: ").append(dataItem.getType()).
                        append(" is not yet supported. Field: ").append(dataItem.getName()).
                        append(" has been skipped.\n");
                continue;
            }

            // A field such as Status becomes the Java field status, while the getter and setter
            // keep the metadata name, giving getStatus and setStatus.
            String lowerCaseField = makeFieldFirstCharLowercase(field);
            String javaType = nwTypeToJava.get(dataItem.getType());

            generateDataItem(dataItem, fieldSb, lowerCaseField, javaType);
            generateGetters(dataItem, getterSb, lowerCaseField, javaType);

            if (generateSetters) {
                generateSetters(dataItem, setterSb, lowerCaseField, javaType);
            }
        }

        // The warnings come first, so they print above the header's license comment and package
        // line.
        return warningSb.append(fieldSb).append(getterSb).append(setterSb).append("\n}").toString();
    }

    /**
     * Emits fields in metadata order rather than from a caller's list. It stops at the first item
     * named nwId, so nothing after that item is generated.
     */
    public static String generatePojoClassByTable(String table, String className, boolean extendsNwGenericObject, boolean generateSetters,
                                           NwContext nwCtx) throws NwException {
        StringBuilder warningSb = new StringBuilder();
        StringBuilder fieldSb = new StringBuilder();
        StringBuilder getterSb = new StringBuilder();
        StringBuilder setterSb = new StringBuilder();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        addHeader(table, className, fieldSb, extendsNwGenericObject, bdm.getBdmType());

        List<DataDictBuilder> dataList = bdm.getDataList();

        for(DataDictBuilder dataItem: dataList){
            if(!nwTypeToJava.containsKey(dataItem.getType())){
                warningSb.append("//TODO: Data type: ").append(dataItem.getType()).
                        append(" is not yet supported. Field: ").append(dataItem.getName()).
                        append(" has been skipped.\n");
                continue;
            }

            if(dataItem.getName().equals("nwId")){
                break; //reached end of user created items
            }

            String lowerCaseField = makeFieldFirstCharLowercase(dataItem.getName());
            String javaType = nwTypeToJava.get(dataItem.getType());

            generateDataItem(dataItem, fieldSb, lowerCaseField, javaType);
            generateGetters(dataItem, getterSb, lowerCaseField, javaType);

            if (generateSetters) {
                generateSetters(dataItem, setterSb, lowerCaseField, javaType);
            }
        }

        return warningSb.append(fieldSb).append(getterSb).append(setterSb).append("\n}").toString();
    }

    /**
     * Writes everything up to the opening brace of the class. When extendsNwGenericObject is set,
     * the superclass follows the table's BdmType: for TENANT and a class named Foo it appends "
     * extends NwLoadableTenantObject<Foo>". Any type not listed falls back to the non-generic
     * NwGenericObject.
     */
    private static void addHeader(String table, String className, StringBuilder sb, boolean extendsNwGenericObject, BdmType bdmType) {
        sb.append("/*\n" +
                " * ACME SOFTWARE CONFIDENTIAL\n" +
                " *\n" +
                " * Acme Software\n" +
                " * All Rights Reserved.\n" +
                " *\n" +
                " * NOTICE:  All information contained herein is, and remains\n" +
                " * the property of Acme Software and its suppliers,\n" +
                " * if any.  The intellectual and technical concepts contained\n" +
                " * herein are proprietary to Acme Software\n" +
                " * and its suppliers and may be covered by U.S. and Foreign Patents,\n" +
                " * patents in process, and are protected by trade secret or copyright law.\n" +
                " * Dissemination of this information or reproduction of this material\n" +
                " * is strictly forbidden unless prior written permission is obtained\n" +
                " * from Acme Software.\n" +
                " *\n" +
                " * Copyright 2017 (c) Acme Software - All rights reserved.\n" +
                " */");
        sb.append("\n//TODO: UPDATE to match location \n package net.sysaza... \n").
                append("import net.sysaza.utilities.data.NwDataEnabled;\n").
                append("import net.sysaza.utilities.data.NwDataField;\n").
                append("import net.sysaza.utilities.data.NwDataFieldType;\n\n");
        sb.append("/**\n * Generated Data Model for ").append(table).append(" table\n").
                append(" */");
        // The table name is inserted into the annotation string as is, so it must not contain a
        // double quote.
        sb.append("\n@NwDataEnabled(table = \"").append(table).append("\")\n").append("public class ").append(className);

        if(extendsNwGenericObject) {
            switch(bdmType){
                case TENANT:
                    sb.append(" extends ").append(NwLoadableTenantObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                case TENANTCOREADMIN:
                    sb.append(" extends ").append(NwLoadableTenantCoreAdminObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                case TENANTCORE:
                    sb.append(" extends ").append(NwLoadableTenantCoreObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                case CLOUDADMIN:
                    sb.append(" extends ").append(NwLoadableCloudAdminObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                case CLOUDTENANTADMIN:
                    sb.append(" extends ").append(NwLoadableCloudTenantAdminObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                case CLOUDAUTH:
                    sb.append(" extends ").append(NwLoadableCloudAuthObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                case CLOUDCOREADMIN:
                    sb.append(" extends ").append(NwLoadableCloudCoreAdminObject.class.getSimpleName()).append("<").append(className).append(">");
                    break;
                default:
                    sb.append(" extends ").append(NwGenericObject.class.getSimpleName());
            }
        }

        sb.append(" {\n");
    }

    private static void generateDataItem(DataDictBuilder dataItem, StringBuilder sb, String lowerCaseField, String javaDataType) {
        String field = dataItem.getName();
        String nwType;

        if (dataItem.getType().equals("Schema Lookup")) {
            nwType = "TEXT";
        } else {
            nwType = dataItem.getType().toUpperCase();
        }
        sb.append("@NwDataField(key = \"").append(field).append("\", type = NwDataFieldType.").append(nwType).
                append(")\n").append("private ").append(javaDataType).append(" ").append(lowerCaseField).append(";\n\n");
    }

    /**
     * The getter's name is get followed by the metadata name unchanged, so a metadata name that
     * already starts in lower case gives a name such as getstatus.
     */
    private static void generateGetters(DataDictBuilder dataItem, StringBuilder sb, String lowerCaseField, String javaDataType) {
        sb.append("public ").append(javaDataType).append(" get").append(dataItem.getName()).append("() {\n")
                .append("return ").append(lowerCaseField).append(";\n}\n\n");
    }

    /**
     * The parameter has the same name as the field and shadows it, which is why the assignment
     * goes through this.
     */
    private static void generateSetters(DataDictBuilder dataItem, StringBuilder sb, String lowerCaseField, String javaDataType) {
        sb.append("public void set").append(dataItem.getName()).append("(").
                append(javaDataType).append(" ").append(lowerCaseField).append(")").append("{\n")
                .append("this.").append(lowerCaseField).append(" = ").append(lowerCaseField).append(";\n}\n\n");
    }

    /**
     * Lowers only the first character, so StatusCode becomes statusCode. The name must be
     * non-empty, because index 0 is read and written.
     */
    private static String makeFieldFirstCharLowercase(String field){
        char[] charArray = field.toCharArray();
        charArray[0] = Character.toLowerCase(charArray[0]);

        return new String(charArray);
    }

    /**
     * can be used to extend to be able to generate other types
     */
    private static HashMap<String, String> getNwTypeToJavaMap() {
        // Several metadata types share one Java type: Text, Id, Date and DateTime all become
        // String. Time becomes Long, and TrueFalse becomes the primitive boolean.
        HashMap<String, String> nwTypeToJava = new HashMap<>();
        nwTypeToJava.put("Text", "String");
        nwTypeToJava.put("TrueFalse", "boolean");
        nwTypeToJava.put("Object", "Object");
        nwTypeToJava.put("TextEditor", "String");
        nwTypeToJava.put("Id", "String");
        nwTypeToJava.put("Date", "String");
        nwTypeToJava.put("Link", "String");
        nwTypeToJava.put("Number", "/*TODO: Define number type*/");
        nwTypeToJava.put("Schema Lookup", "String");
        nwTypeToJava.put("TextArea", "String");
        nwTypeToJava.put("Time", "Long");
        nwTypeToJava.put("DateTime", "String");

        return nwTypeToJava;
    }
}
