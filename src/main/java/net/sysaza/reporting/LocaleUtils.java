package net.sysaza.reporting;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.context.NwPropertyContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Contains locale utility functions for report generation.
 *
 */
public final class LocaleUtils {
    /**
     * Private constructor to prevent instantiation of this class.
     */
    private LocaleUtils() {
    }

    /**
     * Map of M49 country code standard to ISO 3166-1 alpha-2.
     *
     * Codes without an ISO 3166-1 alpha-2 counterpart map to null.
     */
    private static final Map<String, String> M49_ISOAPLHA2_COUNTRY_CODE_MAP;
    static {
        // The codes here are M49 numeric codes, kept as three-character strings, so the leading
        // zeros are part of the key: "004" matches but "4" does not.
        Map<String, String> countryCodeMap = new HashMap<String, String>();
        countryCodeMap.put("158", "TW");
        countryCodeMap.put("004", "AF");
        countryCodeMap.put("008", "AL");
        countryCodeMap.put("012", "DZ");
        countryCodeMap.put("016", "AS");
        countryCodeMap.put("020", "AD");
        countryCodeMap.put("024", "AO");
        countryCodeMap.put("660", "AI");
        countryCodeMap.put("010", "AQ");
        countryCodeMap.put("028", "AG");
        countryCodeMap.put("032", "AR");
        countryCodeMap.put("051", "AM");
        countryCodeMap.put("533", "AW");
        countryCodeMap.put("036", "AU");
        countryCodeMap.put("040", "AT");
        countryCodeMap.put("031", "AZ");
        countryCodeMap.put("044", "BS");
        countryCodeMap.put("048", "BH");
        countryCodeMap.put("050", "BD");
        countryCodeMap.put("052", "BB");
        countryCodeMap.put("112", "BY");
        countryCodeMap.put("056", "BE");
        countryCodeMap.put("084", "BZ");
        countryCodeMap.put("204", "BJ");
        countryCodeMap.put("060", "BM");
        countryCodeMap.put("064", "BT");
        countryCodeMap.put("068", "BO");
        countryCodeMap.put("535", "BQ");
        countryCodeMap.put("070", "BA");
        countryCodeMap.put("072", "BW");
        countryCodeMap.put("074", "BV");
        countryCodeMap.put("076", "BR");
        countryCodeMap.put("086", "IO");
        countryCodeMap.put("092", "VG");
        countryCodeMap.put("096", "BN");
        countryCodeMap.put("100", "BG");
        countryCodeMap.put("854", "BF");
        countryCodeMap.put("108", "BI");
        countryCodeMap.put("132", "CV");
        countryCodeMap.put("116", "KH");
        countryCodeMap.put("120", "CM");
        countryCodeMap.put("124", "CA");
        countryCodeMap.put("136", "KY");
        countryCodeMap.put("140", "CF");
        countryCodeMap.put("148", "TD");
        countryCodeMap.put("152", "CL");
        countryCodeMap.put("156", "CN");
        countryCodeMap.put("344", "HK");
        countryCodeMap.put("446", "MO");
        countryCodeMap.put("162", "CX");
        countryCodeMap.put("166", "CC");
        countryCodeMap.put("170", "CO");
        countryCodeMap.put("174", "KM");
        countryCodeMap.put("178", "CG");
        countryCodeMap.put("184", "CK");
        countryCodeMap.put("188", "CR");
        countryCodeMap.put("191", "HR");
        countryCodeMap.put("192", "CU");
        countryCodeMap.put("531", "CW");
        countryCodeMap.put("196", "CY");
        countryCodeMap.put("203", "CZ");
        countryCodeMap.put("384", "CI");
        countryCodeMap.put("408", "KP");
        countryCodeMap.put("180", "CD");
        countryCodeMap.put("208", "DK");
        countryCodeMap.put("262", "DJ");
        countryCodeMap.put("212", "DM");
        countryCodeMap.put("214", "DO");
        countryCodeMap.put("218", "EC");
        countryCodeMap.put("818", "EG");
        countryCodeMap.put("222", "SV");
        countryCodeMap.put("226", "GQ");
        countryCodeMap.put("232", "ER");
        countryCodeMap.put("233", "EE");
        countryCodeMap.put("231", "ET");
        countryCodeMap.put("238", "FK");
        countryCodeMap.put("234", "FO");
        countryCodeMap.put("242", "FJ");
        countryCodeMap.put("246", "FI");
        countryCodeMap.put("250", "FR");
        countryCodeMap.put("254", "GF");
        countryCodeMap.put("258", "PF");
        countryCodeMap.put("260", "TF");
        countryCodeMap.put("266", "GA");
        countryCodeMap.put("270", "GM");
        countryCodeMap.put("268", "GE");
        countryCodeMap.put("276", "DE");
        countryCodeMap.put("288", "GH");
        countryCodeMap.put("292", "GI");
        countryCodeMap.put("300", "GR");
        countryCodeMap.put("304", "GL");
        countryCodeMap.put("308", "GD");
        countryCodeMap.put("312", "GP");
        countryCodeMap.put("316", "GU");
        countryCodeMap.put("320", "GT");
        countryCodeMap.put("831", "GG");
        countryCodeMap.put("324", "GN");
        countryCodeMap.put("624", "GW");
        countryCodeMap.put("328", "GY");
        countryCodeMap.put("332", "HT");
        countryCodeMap.put("334", "HM");
        countryCodeMap.put("336", "VA");
        countryCodeMap.put("340", "HN");
        countryCodeMap.put("348", "HU");
        countryCodeMap.put("352", "IS");
        countryCodeMap.put("356", "IN");
        countryCodeMap.put("360", "ID");
        countryCodeMap.put("364", "IR");
        countryCodeMap.put("368", "IQ");
        countryCodeMap.put("372", "IE");
        countryCodeMap.put("833", "IM");
        countryCodeMap.put("376", "IL");
        countryCodeMap.put("380", "IT");
        countryCodeMap.put("388", "JM");
        countryCodeMap.put("392", "JP");
        countryCodeMap.put("832", "JE");
        countryCodeMap.put("400", "JO");
        countryCodeMap.put("398", "KZ");
        countryCodeMap.put("404", "KE");
        countryCodeMap.put("296", "KI");
        countryCodeMap.put("414", "KW");
        countryCodeMap.put("417", "KG");
        countryCodeMap.put("418", "LA");
        countryCodeMap.put("428", "LV");
        countryCodeMap.put("422", "LB");
        countryCodeMap.put("426", "LS");
        countryCodeMap.put("430", "LR");
        countryCodeMap.put("434", "LY");
        countryCodeMap.put("438", "LI");
        countryCodeMap.put("440", "LT");
        countryCodeMap.put("442", "LU");
        countryCodeMap.put("450", "MG");
        countryCodeMap.put("454", "MW");
        countryCodeMap.put("458", "MY");
        countryCodeMap.put("462", "MV");
        countryCodeMap.put("466", "ML");
        countryCodeMap.put("470", "MT");
        countryCodeMap.put("584", "MH");
        countryCodeMap.put("474", "MQ");
        countryCodeMap.put("478", "MR");
        countryCodeMap.put("480", "MU");
        countryCodeMap.put("175", "YT");
        countryCodeMap.put("484", "MX");
        countryCodeMap.put("583", "FM");
        countryCodeMap.put("492", "MC");
        countryCodeMap.put("496", "MN");
        countryCodeMap.put("499", "ME");
        countryCodeMap.put("500", "MS");
        countryCodeMap.put("504", "MA");
        countryCodeMap.put("508", "MZ");
        countryCodeMap.put("104", "MM");
        countryCodeMap.put("516", "NA");
        countryCodeMap.put("520", "NR");
        countryCodeMap.put("524", "NP");
        countryCodeMap.put("528", "NL");
        countryCodeMap.put("540", "NC");
        countryCodeMap.put("554", "NZ");
        countryCodeMap.put("558", "NI");
        countryCodeMap.put("562", "NE");
        countryCodeMap.put("566", "NG");
        countryCodeMap.put("570", "NU");
        countryCodeMap.put("574", "NF");
        countryCodeMap.put("580", "MP");
        countryCodeMap.put("578", "NO");
        countryCodeMap.put("512", "OM");
        countryCodeMap.put("586", "PK");
        countryCodeMap.put("585", "PW");
        countryCodeMap.put("591", "PA");
        countryCodeMap.put("598", "PG");
        countryCodeMap.put("600", "PY");
        countryCodeMap.put("604", "PE");
        countryCodeMap.put("608", "PH");
        countryCodeMap.put("612", "PN");
        countryCodeMap.put("616", "PL");
        countryCodeMap.put("620", "PT");
        countryCodeMap.put("630", "PR");
        countryCodeMap.put("634", "QA");
        countryCodeMap.put("410", "KR");
        countryCodeMap.put("498", "MD");
        countryCodeMap.put("642", "RO");
        countryCodeMap.put("643", "RU");
        countryCodeMap.put("646", "RW");
        countryCodeMap.put("638", "RE");
        countryCodeMap.put("652", "BL");
        countryCodeMap.put("654", "SH");
        countryCodeMap.put("659", "KN");
        countryCodeMap.put("662", "LC");
        countryCodeMap.put("663", "MF");
        countryCodeMap.put("666", "PM");
        countryCodeMap.put("670", "VC");
        countryCodeMap.put("882", "WS");
        countryCodeMap.put("674", "SM");
        countryCodeMap.put("678", "ST");
        countryCodeMap.put("680", null);
        countryCodeMap.put("682", "SA");
        countryCodeMap.put("686", "SN");
        countryCodeMap.put("688", "RS");
        countryCodeMap.put("690", "SC");
        countryCodeMap.put("694", "SL");
        countryCodeMap.put("702", "SG");
        countryCodeMap.put("534", "SX");
        countryCodeMap.put("703", "SK");
        countryCodeMap.put("705", "SI");
        countryCodeMap.put("090", "SB");
        countryCodeMap.put("706", "SO");
        countryCodeMap.put("710", "ZA");
        countryCodeMap.put("239", "GS");
        countryCodeMap.put("728", "SS");
        countryCodeMap.put("724", "ES");
        countryCodeMap.put("144", "LK");
        countryCodeMap.put("275", "PS");
        countryCodeMap.put("729", "SD");
        countryCodeMap.put("740", "SR");
        countryCodeMap.put("744", "SJ");
        countryCodeMap.put("748", "SZ");
        countryCodeMap.put("752", "SE");
        countryCodeMap.put("756", "CH");
        countryCodeMap.put("760", "SY");
        countryCodeMap.put("762", "TJ");
        countryCodeMap.put("764", "TH");
        countryCodeMap.put("807", "MK");
        countryCodeMap.put("626", "TL");
        countryCodeMap.put("768", "TG");
        countryCodeMap.put("772", "TK");
        countryCodeMap.put("776", "TO");
        countryCodeMap.put("780", "TT");
        countryCodeMap.put("788", "TN");
        countryCodeMap.put("792", "TR");
        countryCodeMap.put("795", "TM");
        countryCodeMap.put("796", "TC");
        countryCodeMap.put("798", "TV");
        countryCodeMap.put("800", "UG");
        countryCodeMap.put("804", "UA");
        countryCodeMap.put("784", "AE");
        countryCodeMap.put("826", "GB");
        countryCodeMap.put("834", "TZ");
        countryCodeMap.put("581", "UM");
        countryCodeMap.put("850", "VI");
        countryCodeMap.put("840", "US");
        countryCodeMap.put("858", "UY");
        countryCodeMap.put("860", "UZ");
        countryCodeMap.put("548", "VU");
        countryCodeMap.put("862", "VE");
        countryCodeMap.put("704", "VN");
        countryCodeMap.put("876", "WF");
        countryCodeMap.put("732", "EH");
        countryCodeMap.put("887", "YE");
        countryCodeMap.put("894", "ZM");
        countryCodeMap.put("716", "ZW");
        countryCodeMap.put("248", "AX");
        // Codes from here down map to themselves rather than to a letter code. Both directions of
        // lookup therefore return the same string for them, for example "419" to "419".
        countryCodeMap.put("001", "001");
        countryCodeMap.put("002", "002");
        countryCodeMap.put("015", "015");
        countryCodeMap.put("202", "202");
        countryCodeMap.put("014", "014");
        countryCodeMap.put("017", "017");
        countryCodeMap.put("018", "018");
        countryCodeMap.put("011", "011");
        countryCodeMap.put("019", "019");
        countryCodeMap.put("419", "419");
        countryCodeMap.put("029", "029");
        countryCodeMap.put("013", "013");
        countryCodeMap.put("005", "005");
        countryCodeMap.put("003", "003");
        countryCodeMap.put("021", "021");
        countryCodeMap.put("142", "142");
        countryCodeMap.put("143", "143");
        countryCodeMap.put("030", "030");
        countryCodeMap.put("035", "035");
        countryCodeMap.put("034", "034");
        countryCodeMap.put("145", "145");
        countryCodeMap.put("150", "150");
        countryCodeMap.put("151", "151");
        countryCodeMap.put("154", "154");
        countryCodeMap.put("039", "039");
        countryCodeMap.put("155", "155");
        countryCodeMap.put("009", "009");
        countryCodeMap.put("053", "053");
        countryCodeMap.put("054", "054");
        countryCodeMap.put("057", "057");
        countryCodeMap.put("061", "061");
        // The map is wrapped read-only, so the reverse map built from it below cannot drift from
        // it after class loading.
        M49_ISOAPLHA2_COUNTRY_CODE_MAP = Collections.unmodifiableMap(countryCodeMap);
    }

    /**
     * Map of ISO 3166-1 alpha-2 standard to M49 country code standard.
     */
    private static final Map<String, String> ISOALPHA2_M49_COUNTRY_CODE_MAP;
    static {
        // This block must run after the M49 map is built; static initializers run in textual
        // order, so moving it above would iterate a null map.
        Map<String, String> countryCodeMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : M49_ISOAPLHA2_COUNTRY_CODE_MAP.entrySet()) {
            // Entries with a null value have no letter code to index by, so they are left out.
            // Looking them up here returns null, the same as an unknown code.
            if (entry.getValue() != null) {
                // If two M49 keys ever shared one value, the one iterated last would win. HashMap
                // order is unspecified, so values in the forward table must stay unique for this
                // inverse to be predictable.
                countryCodeMap.put(entry.getValue(), entry.getKey());
            }
        }
        ISOALPHA2_M49_COUNTRY_CODE_MAP = Collections.unmodifiableMap(countryCodeMap);
    }

    /**
     * Map of ISO 639 alpha-3 standard to ISO 639 alpha-2 standard.
     *
     * When there is an ISO 639 alpha-3 mapping but missing its ISO 639
     * alpha-2, the corresponding value is null.
     */
    private static final Map<String, String> ALPHA3_ALPHA2_LANGUAGE_CODE_MAP;
    static {
        // Only lowercase three-letter keys are stored, and lookups are exact string matches. "ENG"
        // finds nothing.
        Map<String, String> languageCodeMap = new HashMap<String, String>();
        // A null value means the alpha-3 code is known but has no alpha-2 form. containsKey still
        // returns true for it, while get returns null.
        languageCodeMap.put("aar", "aa"); // Afar
        languageCodeMap.put("abk", "ab"); // Abkhazian
        languageCodeMap.put("ace", null); // Achinese
        languageCodeMap.put("ach", null); // Acoli
        languageCodeMap.put("ada", null); // Adangme
        languageCodeMap.put("ady", null); // Adyghe; Adygei
        languageCodeMap.put("afa", null); // Afro-Asiatic languages
        languageCodeMap.put("afh", null); // Afrihili
        languageCodeMap.put("afr", "af"); // Afrikaans
        languageCodeMap.put("ain", null); // Ainu
        languageCodeMap.put("aka", "ak"); // Akan
        languageCodeMap.put("akk", null); // Akkadian
        languageCodeMap.put("sqi", "sq"); // Albanian
        languageCodeMap.put("ale", null); // Aleut
        languageCodeMap.put("alg", null); // Algonquian languages
        languageCodeMap.put("alt", null); // Southern Altai
        languageCodeMap.put("amh", "am"); // Amharic
        languageCodeMap.put("ang", null); // English, Old (ca.450-1100)
        languageCodeMap.put("anp", null); // Angika
        languageCodeMap.put("apa", null); // Apache languages
        languageCodeMap.put("ara", "ar"); // Arabic
        languageCodeMap.put("arc", null); // Official Aramaic (700-300 BCE); Imperial Aramaic (700-300 BCE)
        languageCodeMap.put("arg", "an"); // Aragonese
        languageCodeMap.put("hye", "hy"); // Armenian
        languageCodeMap.put("arn", null); // Mapudungun; Mapuche
        languageCodeMap.put("arp", null); // Arapaho
        languageCodeMap.put("art", null); // Artificial languages
        languageCodeMap.put("arw", null); // Arawak
        languageCodeMap.put("asm", "as"); // Assamese
        languageCodeMap.put("ast", null); // Asturian; Bable; Leonese; Asturleonese
        languageCodeMap.put("ath", null); // Athapascan languages
        languageCodeMap.put("aus", null); // Australian languages
        languageCodeMap.put("ava", "av"); // Avaric
        languageCodeMap.put("ave", "ae"); // Avestan
        languageCodeMap.put("awa", null); // Awadhi
        languageCodeMap.put("aym", "ay"); // Aymara
        languageCodeMap.put("aze", "az"); // Azerbaijani
        languageCodeMap.put("bad", null); // Banda languages
        languageCodeMap.put("bai", null); // Bamileke languages
        languageCodeMap.put("bak", "ba"); // Bashkir
        languageCodeMap.put("bal", null); // Baluchi
        languageCodeMap.put("bam", "bm"); // Bambara
        languageCodeMap.put("ban", null); // Balinese
        languageCodeMap.put("eus", "eu"); // Basque
        languageCodeMap.put("bas", null); // Basa
        languageCodeMap.put("bat", null); // Baltic languages
        languageCodeMap.put("bej", null); // Beja; Bedawiyet
        languageCodeMap.put("bel", "be"); // Belarusian
        languageCodeMap.put("bem", null); // Bemba
        languageCodeMap.put("ben", "bn"); // Bengali
        languageCodeMap.put("ber", null); // Berber languages
        languageCodeMap.put("bho", null); // Bhojpuri
        languageCodeMap.put("bih", "bh"); // Bihari languages
        languageCodeMap.put("bik", null); // Bikol
        languageCodeMap.put("bin", null); // Bini; Edo
        languageCodeMap.put("bis", "bi"); // Bislama
        languageCodeMap.put("bla", null); // Siksika
        languageCodeMap.put("bnt", null); // Bantu (Other)
        languageCodeMap.put("bos", "bs"); // Bosnian
        languageCodeMap.put("bra", null); // Braj
        languageCodeMap.put("bre", "br"); // Breton
        languageCodeMap.put("btk", null); // Batak languages
        languageCodeMap.put("bua", null); // Buriat
        languageCodeMap.put("bug", null); // Buginese
        languageCodeMap.put("bul", "bg"); // Bulgarian
        languageCodeMap.put("mya", "my"); // Burmese
        languageCodeMap.put("byn", null); // Blin; Bilin
        languageCodeMap.put("cad", null); // Caddo
        languageCodeMap.put("cai", null); // Central American Indian (Other)
        languageCodeMap.put("car", null); // Galibi Carib
        languageCodeMap.put("cat", "ca"); // Catalan; Valencian
        languageCodeMap.put("cau", null); // Caucasian languages
        languageCodeMap.put("ceb", null); // Cebuano
        languageCodeMap.put("cel", null); // Celtic languages
        languageCodeMap.put("cha", "ch"); // Chamorro
        languageCodeMap.put("chb", null); // Chibcha
        languageCodeMap.put("che", "ce"); // Chechen
        languageCodeMap.put("chg", null); // Chagatai
        languageCodeMap.put("zho", "zh"); // Chinese
        languageCodeMap.put("chk", null); // Chuukese
        languageCodeMap.put("chm", null); // Mari
        languageCodeMap.put("chn", null); // Chinook jargon
        languageCodeMap.put("cho", null); // Choctaw
        languageCodeMap.put("chp", null); // Chipewyan; Dene Suline
        languageCodeMap.put("chr", null); // Cherokee
        languageCodeMap.put("chu", "cu"); // Church Slavic; Old Slavonic; Church Slavonic; Old Bulgarian; Old Church Slavonic
        languageCodeMap.put("chv", "cv"); // Chuvash
        languageCodeMap.put("chy", null); // Cheyenne
        languageCodeMap.put("cmc", null); // Chamic languages
        languageCodeMap.put("cop", null); // Coptic
        languageCodeMap.put("cor", "kw"); // Cornish
        languageCodeMap.put("cos", "co"); // Corsican
        languageCodeMap.put("cpe", null); // Creoles and pidgins, English based (Other)
        languageCodeMap.put("cpf", null); // Creoles and pidgins, French-based (Other)
        languageCodeMap.put("cpp", null); // Creoles and pidgins, Portuguese-based (Other)
        languageCodeMap.put("cre", "cr"); // Cree
        languageCodeMap.put("crh", null); // Crimean Tatar; Crimean Turkish
        languageCodeMap.put("crp", null); // Creoles and pidgins (Other)
        languageCodeMap.put("csb", null); // Kashubian
        languageCodeMap.put("cus", null); // Cushitic languages
        languageCodeMap.put("ces", "cs"); // Czech
        languageCodeMap.put("dak", null); // Dakota
        languageCodeMap.put("dan", "da"); // Danish
        languageCodeMap.put("dar", null); // Dargwa
        languageCodeMap.put("day", null); // Land Dayak languages
        languageCodeMap.put("del", null); // Delaware
        languageCodeMap.put("den", null); // Slave (Athapascan)
        languageCodeMap.put("dgr", null); // Dogrib
        languageCodeMap.put("din", null); // Dinka
        languageCodeMap.put("div", "dv"); // Divehi; Dhivehi; Maldivian
        languageCodeMap.put("doi", null); // Dogri
        languageCodeMap.put("dra", null); // Dravidian languages
        languageCodeMap.put("dsb", null); // Lower Sorbian
        languageCodeMap.put("dua", null); // Duala
        languageCodeMap.put("dum", null); // Dutch, Middle (ca.1050-1350)
        languageCodeMap.put("nld", "nl"); // Dutch; Flemish
        languageCodeMap.put("dyu", null); // Dyula
        languageCodeMap.put("dzo", "dz"); // Dzongkha
        languageCodeMap.put("efi", null); // Efik
        languageCodeMap.put("egy", null); // Egyptian (Ancient)
        languageCodeMap.put("eka", null); // Ekajuk
        languageCodeMap.put("elx", null); // Elamite
        languageCodeMap.put("eng", "en"); // English
        languageCodeMap.put("enm", null); // English, Middle (1100-1500)
        languageCodeMap.put("epo", "eo"); // Esperanto
        languageCodeMap.put("est", "et"); // Estonian
        languageCodeMap.put("ewe", "ee"); // Ewe
        languageCodeMap.put("ewo", null); // Ewondo
        languageCodeMap.put("fan", null); // Fang
        languageCodeMap.put("fao", "fo"); // Faroese
        languageCodeMap.put("fat", null); // Fanti
        languageCodeMap.put("fij", "fj"); // Fijian
        languageCodeMap.put("fil", null); // Filipino; Pilipino
        languageCodeMap.put("fin", "fi"); // Finnish
        languageCodeMap.put("fiu", null); // Finno-Ugrian languages
        languageCodeMap.put("fon", null); // Fon
        languageCodeMap.put("fra", "fr"); // French
        languageCodeMap.put("frm", null); // French, Middle (ca.1400-1800)
        languageCodeMap.put("fro", null); // French, Old (842-ca.1400)
        languageCodeMap.put("frr", null); // Northern Frisian
        languageCodeMap.put("frs", null); // Eastern Frisian
        languageCodeMap.put("fry", "fy"); // Western Frisian
        languageCodeMap.put("ful", "ff"); // Fulah
        languageCodeMap.put("fur", null); // Friulian
        languageCodeMap.put("gaa", null); // Gã
        languageCodeMap.put("gay", null); // Gayo
        languageCodeMap.put("gba", null); // Gbaya
        languageCodeMap.put("gem", null); // Germanic languages
        languageCodeMap.put("kat", "ka"); // Georgian
        languageCodeMap.put("deu", "de"); // German
        languageCodeMap.put("gez", null); // Geez
        languageCodeMap.put("gil", null); // Gilbertese
        languageCodeMap.put("gla", "gd"); // Gaelic; Scottish Gaelic
        languageCodeMap.put("gle", "ga"); // Irish
        languageCodeMap.put("glg", "gl"); // Galician
        languageCodeMap.put("glv", "gv"); // Manx
        languageCodeMap.put("gmh", null); // German, Middle High (ca.1050-1500)
        languageCodeMap.put("goh", null); // German, Old High (ca.750-1050)
        languageCodeMap.put("gon", null); // Gondi
        languageCodeMap.put("gor", null); // Gorontalo
        languageCodeMap.put("got", null); // Gothic
        languageCodeMap.put("grb", null); // Grebo
        languageCodeMap.put("grc", null); // Greek, Ancient (to 1453)
        languageCodeMap.put("ell", "el"); // Greek, Modern (1453-)
        languageCodeMap.put("grn", "gn"); // Guarani
        languageCodeMap.put("gsw", null); // Swiss German; Alemannic; Alsatian
        languageCodeMap.put("guj", "gu"); // Gujarati
        languageCodeMap.put("gwi", null); // Gwich'in
        languageCodeMap.put("hai", null); // Haida
        languageCodeMap.put("hat", "ht"); // Haitian; Haitian Creole
        languageCodeMap.put("hau", "ha"); // Hausa
        languageCodeMap.put("haw", null); // Hawaiian
        languageCodeMap.put("heb", "he"); // Hebrew
        languageCodeMap.put("her", "hz"); // Herero
        languageCodeMap.put("hil", null); // Hiligaynon
        languageCodeMap.put("him", null); // Himachali languages; Western Pahari languages
        languageCodeMap.put("hin", "hi"); // Hindi
        languageCodeMap.put("hit", null); // Hittite
        languageCodeMap.put("hmn", null); // Hmong; Mong
        languageCodeMap.put("hmo", "ho"); // Hiri Motu
        languageCodeMap.put("hrv", "hr"); // Croatian
        languageCodeMap.put("hsb", null); // Upper Sorbian
        languageCodeMap.put("hun", "hu"); // Hungarian
        languageCodeMap.put("hup", null); // Hupa
        languageCodeMap.put("iba", null); // Iban
        languageCodeMap.put("ibo", "ig"); // Igbo
        languageCodeMap.put("isl", "is"); // Icelandic
        languageCodeMap.put("ido", "io"); // Ido
        languageCodeMap.put("iii", "ii"); // Sichuan Yi; Nuosu
        languageCodeMap.put("ijo", null); // Ijo languages
        languageCodeMap.put("iku", "iu"); // Inuktitut
        languageCodeMap.put("ile", "ie"); // Interlingue; Occidental
        languageCodeMap.put("ilo", null); // Iloko
        languageCodeMap.put("ina", "ia"); // Interlingua (International Auxiliary Language Association)
        languageCodeMap.put("inc", null); // Indic languages
        languageCodeMap.put("ind", "id"); // Indonesian
        languageCodeMap.put("ine", null); // Indo-European languages
        languageCodeMap.put("inh", null); // Ingush
        languageCodeMap.put("ipk", "ik"); // Inupiaq
        languageCodeMap.put("ira", null); // Iranian languages
        languageCodeMap.put("iro", null); // Iroquoian languages
        languageCodeMap.put("ita", "it"); // Italian
        languageCodeMap.put("jav", "jv"); // Javanese
        languageCodeMap.put("jbo", null); // Lojban
        languageCodeMap.put("jpn", "ja"); // Japanese
        languageCodeMap.put("jpr", null); // Judeo-Persian
        languageCodeMap.put("jrb", null); // Judeo-Arabic
        languageCodeMap.put("kaa", null); // Kara-Kalpak
        languageCodeMap.put("kab", null); // Kabyle
        languageCodeMap.put("kac", null); // Kachin; Jingpho
        languageCodeMap.put("kal", "kl"); // Kalaallisut; Greenlandic
        languageCodeMap.put("kam", null); // Kamba
        languageCodeMap.put("kan", "kn"); // Kannada
        languageCodeMap.put("kar", null); // Karen languages
        languageCodeMap.put("kas", "ks"); // Kashmiri
        languageCodeMap.put("kau", "kr"); // Kanuri
        languageCodeMap.put("kaw", null); // Kawi
        languageCodeMap.put("kaz", "kk"); // Kazakh
        languageCodeMap.put("kbd", null); // Kabardian
        languageCodeMap.put("kha", null); // Khasi
        languageCodeMap.put("khi", null); // Khoisan languages
        languageCodeMap.put("khm", "km"); // Central Khmer
        languageCodeMap.put("kho", null); // Khotanese; Sakan
        languageCodeMap.put("kik", "ki"); // Kikuyu; Gikuyu
        languageCodeMap.put("kin", "rw"); // Kinyarwanda
        languageCodeMap.put("kir", "ky"); // Kirghiz; Kyrgyz
        languageCodeMap.put("kmb", null); // Kimbundu
        languageCodeMap.put("kok", null); // Konkani
        languageCodeMap.put("kom", "kv"); // Komi
        languageCodeMap.put("kon", "kg"); // Kongo
        languageCodeMap.put("kor", "ko"); // Korean
        languageCodeMap.put("kos", null); // Kosraean
        languageCodeMap.put("kpe", null); // Kpelle
        languageCodeMap.put("krc", null); // Karachay-Balkar
        languageCodeMap.put("krl", null); // Karelian
        languageCodeMap.put("kro", null); // Kru languages
        languageCodeMap.put("kru", null); // Kurukh
        languageCodeMap.put("kua", "kj"); // Kuanyama; Kwanyama
        languageCodeMap.put("kum", null); // Kumyk
        languageCodeMap.put("kur", "ku"); // Kurdish
        languageCodeMap.put("kut", null); // Kutenai
        languageCodeMap.put("lad", null); // Ladino
        languageCodeMap.put("lah", null); // Lahnda
        languageCodeMap.put("lam", null); // Lamba
        languageCodeMap.put("lao", "lo"); // Lao
        languageCodeMap.put("lat", "la"); // Latin
        languageCodeMap.put("lav", "lv"); // Latvian
        languageCodeMap.put("lez", null); // Lezghian
        languageCodeMap.put("lim", "li"); // Limburgan; Limburger; Limburgish
        languageCodeMap.put("lin", "ln"); // Lingala
        languageCodeMap.put("lit", "lt"); // Lithuanian
        languageCodeMap.put("lol", null); // Mongo
        languageCodeMap.put("loz", null); // Lozi
        languageCodeMap.put("ltz", "lb"); // Luxembourgish; Letzeburgesch
        languageCodeMap.put("lua", null); // Luba-Lulua
        languageCodeMap.put("lub", "lu"); // Luba-Katanga
        languageCodeMap.put("lug", "lg"); // Ganda
        languageCodeMap.put("lui", null); // Luiseno
        languageCodeMap.put("lun", null); // Lunda
        languageCodeMap.put("luo", null); // Luo (Kenya and Tanzania)
        languageCodeMap.put("lus", null); // Lushai
        languageCodeMap.put("mkd", "mk"); // Macedonian
        languageCodeMap.put("mad", null); // Madurese
        languageCodeMap.put("mag", null); // Magahi
        languageCodeMap.put("mah", "mh"); // Marshallese
        languageCodeMap.put("mai", null); // Maithili
        languageCodeMap.put("mak", null); // Makasar
        languageCodeMap.put("mal", "ml"); // Malayalam
        languageCodeMap.put("man", null); // Mandingo
        languageCodeMap.put("mri", "mi"); // Maori
        languageCodeMap.put("map", null); // Austronesian languages
        languageCodeMap.put("mar", "mr"); // Marathi
        languageCodeMap.put("mas", null); // Masai
        languageCodeMap.put("msa", "ms"); // Malay
        languageCodeMap.put("mdf", null); // Moksha
        languageCodeMap.put("mdr", null); // Mandar
        languageCodeMap.put("men", null); // Mende
        languageCodeMap.put("mga", null); // Irish, Middle (900-1200)
        languageCodeMap.put("mic", null); // Mi'kmaq; Micmac
        languageCodeMap.put("min", null); // Minangkabau
        languageCodeMap.put("mis", null); // Uncoded languages
        languageCodeMap.put("mkh", null); // Mon-Khmer languages
        languageCodeMap.put("mlg", "mg"); // Malagasy
        languageCodeMap.put("mlt", "mt"); // Maltese
        languageCodeMap.put("mnc", null); // Manchu
        languageCodeMap.put("mni", null); // Manipuri
        languageCodeMap.put("mno", null); // Manobo languages
        languageCodeMap.put("moh", null); // Mohawk
        languageCodeMap.put("mon", "mn"); // Mongolian
        languageCodeMap.put("mos", null); // Mossi
        languageCodeMap.put("mul", null); // Multiple languages
        languageCodeMap.put("mun", null); // Munda languages
        languageCodeMap.put("mus", null); // Creek
        languageCodeMap.put("mwl", null); // Mirandese
        languageCodeMap.put("mwr", null); // Marwari
        languageCodeMap.put("myn", null); // Mayan languages
        languageCodeMap.put("myv", null); // Erzya
        languageCodeMap.put("nah", null); // Nahuatl languages
        languageCodeMap.put("nai", null); // North American Indian
        languageCodeMap.put("nap", null); // Neapolitan
        languageCodeMap.put("nau", "na"); // Nauru
        languageCodeMap.put("nav", "nv"); // Navajo; Navaho
        languageCodeMap.put("nbl", "nr"); // Ndebele, South; South Ndebele
        languageCodeMap.put("nde", "nd"); // Ndebele, North; North Ndebele
        languageCodeMap.put("ndo", "ng"); // Ndonga
        languageCodeMap.put("nds", null); // Low German; Low Saxon; German, Low; Saxon, Low
        languageCodeMap.put("nep", "ne"); // Nepali
        languageCodeMap.put("new", null); // Nepal Bhasa; Newari
        languageCodeMap.put("nia", null); // Nias
        languageCodeMap.put("nic", null); // Niger-Kordofanian languages
        languageCodeMap.put("niu", null); // Niuean
        languageCodeMap.put("nno", "nn"); // Norwegian Nynorsk; Nynorsk, Norwegian
        languageCodeMap.put("nob", "nb"); // Bokmål, Norwegian; Norwegian Bokmål
        languageCodeMap.put("nog", null); // Nogai
        languageCodeMap.put("non", null); // Norse, Old
        languageCodeMap.put("nor", "no"); // Norwegian
        languageCodeMap.put("nqo", null); // N'Ko
        languageCodeMap.put("nso", null); // Pedi; Sepedi; Northern Sotho
        languageCodeMap.put("nub", null); // Nubian languages
        languageCodeMap.put("nwc", null); // Classical Newari; Old Newari; Classical Nepal Bhasa
        languageCodeMap.put("nya", "ny"); // Chichewa; Chewa; Nyanja
        languageCodeMap.put("nym", null); // Nyamwezi
        languageCodeMap.put("nyn", null); // Nyankole
        languageCodeMap.put("nyo", null); // Nyoro
        languageCodeMap.put("nzi", null); // Nzima
        languageCodeMap.put("oci", "oc"); // Occitan (post 1500); Provençal
        languageCodeMap.put("oji", "oj"); // Ojibwa
        languageCodeMap.put("ori", "or"); // Oriya
        languageCodeMap.put("orm", "om"); // Oromo
        languageCodeMap.put("osa", null); // Osage
        languageCodeMap.put("oss", "os"); // Ossetian; Ossetic
        languageCodeMap.put("ota", null); // Turkish, Ottoman (1500-1928)
        languageCodeMap.put("oto", null); // Otomian languages
        languageCodeMap.put("paa", null); // Papuan languages
        languageCodeMap.put("pag", null); // Pangasinan
        languageCodeMap.put("pal", null); // Pahlavi
        languageCodeMap.put("pam", null); // Pampanga; Kapampangan
        languageCodeMap.put("pan", "pa"); // Panjabi; Punjabi
        languageCodeMap.put("pap", null); // Papiamento
        languageCodeMap.put("pau", null); // Palauan
        languageCodeMap.put("peo", null); // Persian, Old (ca.600-400 B.C.)
        languageCodeMap.put("fas", "fa"); // Persian
        languageCodeMap.put("phi", null); // Philippine languages
        languageCodeMap.put("phn", null); // Phoenician
        languageCodeMap.put("pli", "pi"); // Pali
        languageCodeMap.put("pol", "pl"); // Polish
        languageCodeMap.put("pon", null); // Pohnpeian
        languageCodeMap.put("por", "pt"); // Portuguese
        languageCodeMap.put("pra", null); // Prakrit languages
        languageCodeMap.put("pro", null); // Provençal, Old (to 1500); Occitan, Old (to 1500)
        languageCodeMap.put("pus", "ps"); // Pushto; Pashto
        languageCodeMap.put("que", "qu"); // Quechua
        languageCodeMap.put("raj", null); // Rajasthani
        languageCodeMap.put("rap", null); // Rapanui
        languageCodeMap.put("rar", null); // Rarotongan; Cook Islands Maori
        languageCodeMap.put("roa", null); // Romance languages
        languageCodeMap.put("roh", "rm"); // Romansh
        languageCodeMap.put("rom", null); // Romany
        languageCodeMap.put("ron", "ro"); // Romanian; Moldavian; Moldovan
        languageCodeMap.put("run", "rn"); // Rundi
        languageCodeMap.put("rup", null); // Aromanian; Arumanian; Macedo-Romanian
        languageCodeMap.put("rus", "ru"); // Russian
        languageCodeMap.put("sad", null); // Sandawe
        languageCodeMap.put("sag", "sg"); // Sango
        languageCodeMap.put("sah", null); // Yakut
        languageCodeMap.put("sai", null); // South American Indian (Other)
        languageCodeMap.put("sal", null); // Salishan languages
        languageCodeMap.put("sam", null); // Samaritan Aramaic
        languageCodeMap.put("san", "sa"); // Sanskrit
        languageCodeMap.put("sas", null); // Sasak
        languageCodeMap.put("sat", null); // Santali
        languageCodeMap.put("scn", null); // Sicilian
        languageCodeMap.put("sco", null); // Scots
        languageCodeMap.put("sel", null); // Selkup
        languageCodeMap.put("sem", null); // Semitic languages
        languageCodeMap.put("sga", null); // Irish, Old (to 900)
        languageCodeMap.put("sgn", null); // Sign Languages
        languageCodeMap.put("shn", null); // Shan
        languageCodeMap.put("sid", null); // Sidamo
        languageCodeMap.put("sin", "si"); // Sinhala; Sinhalese
        languageCodeMap.put("sio", null); // Siouan languages
        languageCodeMap.put("sit", null); // Sino-Tibetan languages
        languageCodeMap.put("sla", null); // Slavic languages
        languageCodeMap.put("slk", "sk"); // Slovak
        languageCodeMap.put("slv", "sl"); // Slovenian
        languageCodeMap.put("sma", null); // Southern Sami
        languageCodeMap.put("sme", "se"); // Northern Sami
        languageCodeMap.put("smi", null); // Sami languages (Other)
        languageCodeMap.put("smj", null); // Lule Sami
        languageCodeMap.put("smn", null); // Inari Sami
        languageCodeMap.put("smo", "sm"); // Samoan
        languageCodeMap.put("sms", null); // Skolt Sami
        languageCodeMap.put("sna", "sn"); // Shona
        languageCodeMap.put("snd", "sd"); // Sindhi
        languageCodeMap.put("snk", null); // Soninke
        languageCodeMap.put("sog", null); // Sogdian
        languageCodeMap.put("som", "so"); // Somali
        languageCodeMap.put("son", null); // Songhai languages
        languageCodeMap.put("sot", "st"); // Sotho, Southern
        languageCodeMap.put("spa", "es"); // Spanish; Castilian
        languageCodeMap.put("srd", "sc"); // Sardinian
        languageCodeMap.put("srn", null); // Sranan Tongo
        languageCodeMap.put("srp", "sr"); // Serbian
        languageCodeMap.put("srr", null); // Serer
        languageCodeMap.put("ssa", null); // Nilo-Saharan languages
        languageCodeMap.put("ssw", "ss"); // Swati
        languageCodeMap.put("suk", null); // Sukuma
        languageCodeMap.put("sun", "su"); // Sundanese
        languageCodeMap.put("sus", null); // Susu
        languageCodeMap.put("sux", null); // Sumerian
        languageCodeMap.put("swa", "sw"); // Swahili
        languageCodeMap.put("swe", "sv"); // Swedish
        languageCodeMap.put("syc", null); // Classical Syriac
        languageCodeMap.put("syr", null); // Syriac
        languageCodeMap.put("tah", "ty"); // Tahitian
        languageCodeMap.put("tai", null); // Tai languages
        languageCodeMap.put("tam", "ta"); // Tamil
        languageCodeMap.put("tat", "tt"); // Tatar
        languageCodeMap.put("tel", "te"); // Telugu
        languageCodeMap.put("tem", null); // Timne
        languageCodeMap.put("ter", null); // Tereno
        languageCodeMap.put("tet", null); // Tetum
        languageCodeMap.put("tgk", "tg"); // Tajik
        languageCodeMap.put("tgl", "tl"); // Tagalog
        languageCodeMap.put("tha", "th"); // Thai
        languageCodeMap.put("bod", "bo"); // Tibetan
        languageCodeMap.put("tig", null); // Tigre
        languageCodeMap.put("tir", "ti"); // Tigrinya
        languageCodeMap.put("tiv", null); // Tiv
        languageCodeMap.put("tkl", null); // Tokelau
        languageCodeMap.put("tlh", null); // Klingon; tlhIngan-Hol
        languageCodeMap.put("tli", null); // Tlingit
        languageCodeMap.put("tmh", null); // Tamashek
        languageCodeMap.put("tog", null); // Tonga (Nyasa)
        languageCodeMap.put("ton", "to"); // Tonga (Tonga Islands)
        languageCodeMap.put("tpi", null); // Tok Pisin
        languageCodeMap.put("tsi", null); // Tsimshian
        languageCodeMap.put("tsn", "tn"); // Tswana
        languageCodeMap.put("tso", "ts"); // Tsonga
        languageCodeMap.put("tuk", "tk"); // Turkmen
        languageCodeMap.put("tum", null); // Tumbuka
        languageCodeMap.put("tup", null); // Tupi languages
        languageCodeMap.put("tur", "tr"); // Turkish
        languageCodeMap.put("tut", null); // Altaic languages
        languageCodeMap.put("tvl", null); // Tuvalu
        languageCodeMap.put("twi", "tw"); // Twi
        languageCodeMap.put("tyv", null); // Tuvinian
        languageCodeMap.put("udm", null); // Udmurt
        languageCodeMap.put("uga", null); // Ugaritic
        languageCodeMap.put("uig", "ug"); // Uighur; Uyghur
        languageCodeMap.put("ukr", "uk"); // Ukrainian
        languageCodeMap.put("umb", null); // Umbundu
        languageCodeMap.put("und", null); // Undetermined
        languageCodeMap.put("urd", "ur"); // Urdu
        languageCodeMap.put("uzb", "uz"); // Uzbek
        languageCodeMap.put("vai", null); // Vai
        languageCodeMap.put("ven", "ve"); // Venda
        languageCodeMap.put("vie", "vi"); // Vietnamese
        languageCodeMap.put("vol", "vo"); // Volapük
        languageCodeMap.put("vot", null); // Votic
        languageCodeMap.put("wak", null); // Wakashan languages
        languageCodeMap.put("wal", null); // Wolaitta; Wolaytta
        languageCodeMap.put("war", null); // Waray
        languageCodeMap.put("was", null); // Washo
        languageCodeMap.put("cym", "cy"); // Welsh
        languageCodeMap.put("wen", null); // Sorbian languages
        languageCodeMap.put("wln", "wa"); // Walloon
        languageCodeMap.put("wol", "wo"); // Wolof
        languageCodeMap.put("xal", null); // Kalmyk; Oirat
        languageCodeMap.put("xho", "xh"); // Xhosa
        languageCodeMap.put("yao", null); // Yao
        languageCodeMap.put("yap", null); // Yapese
        languageCodeMap.put("yid", "yi"); // Yiddish
        languageCodeMap.put("yor", "yo"); // Yoruba
        languageCodeMap.put("ypk", null); // Yupik languages
        languageCodeMap.put("zap", null); // Zapotec
        languageCodeMap.put("zbl", null); // Blissymbols; Blissymbolics; Bliss
        languageCodeMap.put("zen", null); // Zenaga
        languageCodeMap.put("zgh", null); // Standard Moroccan Tamazight
        languageCodeMap.put("zha", "za"); // Zhuang; Chuang
        languageCodeMap.put("znd", null); // Zande languages
        languageCodeMap.put("zul", "zu"); // Zulu
        languageCodeMap.put("zun", null); // Zuni
        languageCodeMap.put("zxx", null); // No linguistic content; Not applicable
        languageCodeMap.put("zza", null); // Zaza; Dimili; Dimli; Kirdki; Kirmanjki; Zazaki
        // The map is wrapped read-only so callers and the derived map below always see the same
        // contents.
        ALPHA3_ALPHA2_LANGUAGE_CODE_MAP = Collections.unmodifiableMap(languageCodeMap);
    }

    /**
     * Map of ISO 639 alpha-2 standard to ISO 639 alpha-3 standard.
     */
    private static final Map<String, String> ALPHA2_ALPHA3_LANGUAGE_CODE_MAP;
    static {
        // This must follow the alpha-3 block, since it reads the finished map.
        Map<String, String> languageCodeMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : ALPHA3_ALPHA2_LANGUAGE_CODE_MAP.entrySet()) {
            // Alpha-3 codes without an alpha-2 form are skipped, so they cannot be reached from
            // this direction.
            if (entry.getValue() != null) {
                // Alpha-2 values in the forward table must stay unique. Otherwise the surviving
                // alpha-3 code would depend on HashMap iteration order.
                languageCodeMap.put(entry.getValue(), entry.getKey());
            }
        }

        // Legacy alpha-2 codes.
        languageCodeMap.put("in", "ind");
        // These puts run after the loop, so they would replace any entry the loop made for the
        // same key. With them, both "he" and "iw" resolve to "heb".
        languageCodeMap.put("iw", "heb");
        languageCodeMap.put("ji", "yid");
        ALPHA2_ALPHA3_LANGUAGE_CODE_MAP = Collections.unmodifiableMap(languageCodeMap);
    }

    /**
     * Country codes treated as invalid.
     *
     * The presence of any of these substrings is taken as invalid.
     */
    private static final Set<String> INVALID_COUNTRY_CODES;
    static {
        // Matching against these is case-sensitive, so only uppercase occurrences count.
        Set<String> invalidCountryCodes = new HashSet<String>();
        invalidCountryCodes.add("DG");
        invalidCountryCodes.add("XK");
        invalidCountryCodes.add("IC");
        invalidCountryCodes.add("EA");
        invalidCountryCodes.add("CS");
        // Unlike the maps above, this set is not wrapped read-only. Nothing shown here writes to
        // it after initialization.
        INVALID_COUNTRY_CODES = invalidCountryCodes;
    }

    /**
     * Set of all valid language tags.
     */
    private static final Set<String> VALID_LANGUAGE_TAGS;
    static {
        // The set depends on the locales the running JVM provides, so the same tag can be valid on
        // one runtime and not on another. It is fixed at class load.
        Set<String> validLanguageTags = new HashSet<String>();
        for (Locale l : Locale.getAvailableLocales()) {
            // Tags are stored in the normalized form produced by toLanguageTag. Lookups must use
            // that same form, which isValidLocale does.
            validLanguageTags.add(l.toLanguageTag());
        }
        // The set is only read after this point, and only by isValidLocale.
        VALID_LANGUAGE_TAGS = validLanguageTags;
    }

    /**
     * Returns default report locale.
     * If request user's language tag is set, its locale is returned.
     * Else tenant's default locale is returned.
     *
     * @param userLanguageTag Request user's language tagged string.
     * @param tenantLanguageTag Request tenant's default language tagged string.
     * @return Default report {@link Locale}.
     */
    public static Locale resolveDefaultReportLocale(String userLanguageTag, String tenantLanguageTag) {
        // The user tag wins whenever it is non-empty. A null or "" user tag falls back to the
        // tenant tag.
        String langTag;
        if (!StringUtils.isEmpty(userLanguageTag)) {
            langTag = userLanguageTag;
        } else {
            langTag = tenantLanguageTag;
        }
        // Only null is rejected here. An empty tenant tag passes on to forLanguageTag, which
        // returns the root locale.
        if (langTag == null) {
            throw new NwReportingRuntimeException(ReportingErrorCode.EMPTY_LOCALE);
        }

        // forLanguageTag does not throw on malformed input; it drops the parts it cannot parse.
        // Validity is therefore checked against the known-tag set instead.
        Locale reportLocale = Locale.forLanguageTag(langTag);
        if (!isValidLocale(reportLocale)) {
            // The original tag string is passed with the error, not the parsed locale, so the
            // message shows what was supplied.
            throw new NwReportingRuntimeException(ReportingErrorCode.INVALID_LOCALE, langTag);
        }

        return reportLocale;
    }

    /**
     * Returns default report locale.
     * If requested user's locale is set, it is returned.
     * Else tenant's default locale is returned.
     *
     * @param nwCtx {@link NwContext} object for the request user.
     * @return Default report {@link Locale}.
     * @throws NwException Thrown if an error occurs.
     */
    public static Locale resolveDefaultReportLocale(NwContext nwCtx) throws NwException {
        // The user locale is converted to a tag first so both sources go through the same fallback
        // and validation. If the context locale is the root locale, its tag is "und", which is
        // non-empty, so the tenant tag is not used.
        return resolveDefaultReportLocale(
                        nwCtx.getLocale().toLanguageTag(),
                        CloudTenants.createTenants(nwCtx.getTenant()).getDefaultLanguageTag());
    }

    /**
     * Checks if given {@link Locale} is valid.
     *
     * @param locale {@link Locale} to be validated.
     * @return True if locale is valid; otherwise false.
     */
    public static boolean isValidLocale(Locale locale) {
        // Check validity by language tag.
        String languageTag = locale.toLanguageTag();
        // A locale counts as valid only when its exact normalized tag is offered by the JVM. For
        // example, "en-US" can pass while a tag with an extra variant does not.
        return VALID_LANGUAGE_TAGS.contains(languageTag);
    }

    /**
     * Checks if given language tagged string contains invalid country codes.
     *
     * @param languageTag Language tagged string to be checked.
     * @return True if a language tagged string contains invalid country
     * codes; otherwise false.
     */
    public static boolean containsInvalidCountryCode(String languageTag) {
        // This is a plain substring test over the whole tag, not a check of the region subtag
        // alone. Any uppercase occurrence of a listed pair anywhere in the tag returns true.
        for (String countryCode : INVALID_COUNTRY_CODES) {
            // A null languageTag makes this call throw a NullPointerException.
            if (languageTag.contains(countryCode)) {
                return true;
            }
        }
        // This point is reached for an empty tag, or when no listed pair appears in the tag.
        return false;
    }

    /**
     * Converts ISO 3166-1 alpha-2 standard country code to M49 standard
     * country code.
     *
     * @param ISOAlpha2String ISO 3166-1 alpha-2 standard country code.
     * @return M49 standard country code.
     */
    public static String convertISOAlph2ToM49(String ISOAlpha2String) {
        // The input must be uppercase two-letter ("US" gives "840") or one of the self-mapped
        // region codes. Anything else, including null, returns null.
        return ISOALPHA2_M49_COUNTRY_CODE_MAP.get(ISOAlpha2String);
    }

    /**
     * Converts ISO 639 alpha-2 standard language code to ISO 639
     * alpha-3 standard language code.
     *
     * @param alpha2LangCode ISO 639 alpha-2 standard language code.
     * @return ISO 639 alpha-3 standard language code.
     */
    public static String convertAlpha2LangCodeToAlpha3(String alpha2LangCode) {
        // The result is null for unknown or null input. The legacy codes "in", "iw" and "ji"
        // resolve like their current forms.
        return ALPHA2_ALPHA3_LANGUAGE_CODE_MAP.get(alpha2LangCode);
    }

    /**
     * Returns true if given ISO 639 alpha-2 standard language code is mapped to its ISO 639 alpha-3
     * standard language code.
     *
     * @param languageCode ISO 639 alpha-2 standard language code.
     * @return True if given ISO 639 alpha-2 standard language code is mapped to its ISO 639 alpha-3
     *         standard language code; otherwise false.
     */
    public static boolean isValidAlpha2LangCode(String languageCode) {
        // This is true for every alpha-2 code derived from the alpha-3 table, plus the three
        // legacy codes. Lowercase input is required.
        return ALPHA2_ALPHA3_LANGUAGE_CODE_MAP.containsKey(languageCode);
    }

    /**
     * Converts M49 standard country code to ISO 3166-1 alpha-2 standard country code.
     *
     * @param m49Code M49 standard country code.
     * @return ISO 3166-1 alpha-2 standard country code.
     */
    @SuppressWarnings("unused")
    private static String convertM49ToISOAlpha2(String m49Code) {
        // This returns null both for unknown codes and for known codes whose stored value is null.
        return M49_ISOAPLHA2_COUNTRY_CODE_MAP.get(m49Code);
    }

    /**
     * Converts ISO 639 alpha-3 standard language code to ISO 639
     * alpha-2 standard language code.
     *
     * @param alpha3 ISO 639 alpha-3 standard language code.
     * @return ISO 639 alpha-2 standard language code.
     */
    @SuppressWarnings("unused")
    private static String convertAlpha3LangCodeToAlpha2(String alpha3) {
        // A null result does not tell an unknown code apart from a known code without an alpha-2
        // form. Use containsKey to separate the two.
        return ALPHA3_ALPHA2_LANGUAGE_CODE_MAP.get(alpha3);
    }

    /**
     * Checks if given code is a known ISO 639 alpha-3 standard code.
     *
     * @param countryCode Code to be validated.
     * @return True if code is known; otherwise false.
     */
    public static boolean isValidISO3CountryCode(String countryCode) {
        // Despite the name, this tests the ISO 639 alpha-3 language table. "eng" returns true, and
        // so does "ace", even though it has no alpha-2 form.
        return ALPHA3_ALPHA2_LANGUAGE_CODE_MAP.containsKey(countryCode);
    }

    /**
     * Returns the report {@link Locale} property of the given context.
     *
     * @param nwCtx A {@link NwPropertyContext} object.
     * @return Report {@link Locale} property, if set and valid.
     * @throws NwReportingRuntimeException If the property is missing or invalid.
     */
    public static Locale getReportLocaleProperty(NwPropertyContext nwCtx) {
        // The property is looked up under the fixed key "ReportLocale" and typed as Locale.
        Locale reportLocale = nwCtx.getProperty(Locale.class, "ReportLocale");
        // An absent property and a locale not offered by the JVM raise the same error code, so a
        // caller cannot tell them apart.
        if (reportLocale == null || !isValidLocale(reportLocale)) {
            throw new NwReportingRuntimeException(ReportingErrorCode.MISSING_LOCALE_PROPERTY);
        }

        return reportLocale;

    }

    /**
     * Returns the language tag of the report {@link Locale} property.
     *
     * @param nwCtx A {@link NwPropertyContext} object.
     * @return Language tag of report {@link Locale} property.
     */
    public static String getReportLocalePropertyLanguageTag(NwPropertyContext nwCtx) {
        // This throws the same exception as getReportLocaleProperty when the property is missing
        // or invalid. Otherwise it returns the normalized tag, such as "en-US".
        return getReportLocaleProperty(nwCtx).toLanguageTag();
    }
}
