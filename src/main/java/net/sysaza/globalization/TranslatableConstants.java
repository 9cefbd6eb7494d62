package net.sysaza.globalization;

import java.util.HashMap;
import java.util.Map;

/**
 * Translation values nested as language tag to translatable id to value. The getters return the
 * live maps, not copies.
 */
public class TranslatableConstants {

    private final Map<String, TranslationValues> translationValuesByLang;

    /**
     * Holds translation values keyed by language tag.
     */
    public TranslatableConstants() {
        translationValuesByLang = new HashMap<>();
    }

    /**
     * This method will return a map with the language as the
     * key and the translation values as the values.
     *
     * @return A map with language as the key and a TranslationValue object as the value.
     */
    public Map<String, TranslationValues> getMap() {
        return this.translationValuesByLang;
    }

    /**
     * This method returns the values found for the language
     * supplied to the method.
     *
     * @param lang The language tag to find the translation for
     * @return The translation values of the language, keyed by
     * translatable id.
     */
    public TranslationValues getTranslationValuesByLang(String lang) {
        return this.translationValuesByLang.get(lang);
    }

    public String getTranslationValue(String lang, String id) {
        // Throws NullPointerException when lang has no entry; check with containsLanguage first.
        return translationValuesByLang.get(lang).getTranslationValueById(id);
    }

    void setTranslationValuesByLang(String lang, TranslationValues translations) {
        translationValuesByLang.put(lang, translations);
    }

    /**
     * Creates the language's value map on first use, so callers never need to add it beforehand.
     */
    void setTranslationValue(String lang, String id, String translationValue) {
        if (translationValuesByLang.get(lang) != null) {
            translationValuesByLang.get(lang).setTranslationValuesById(id, translationValue);
        } else {
            TranslationValues temp = new TranslationValues();
            temp.setTranslationValuesById(id, translationValue);
            translationValuesByLang.put(lang, temp);
        }
    }

    boolean containsLanguage(String lang) {
        return translationValuesByLang.containsKey(lang);
    }

    public static class TranslationValues {
        private final Map<String, String> translationValuesById;

        /**
         * Holds translated values keyed by translatable id.
         */
        public TranslationValues() {
            this.translationValuesById = new HashMap<>();
        }

        public Map<String, String> getMap() {
            return this.translationValuesById;
        }

        public String getTranslationValueById(String id) {
            return translationValuesById.get(id);
        }

        // Only sets the value when none or an empty one is stored for the id
        void setTranslationValuesById(String id, String translationValue) {
            // An existing non-empty value is never replaced, so the first non-empty value set for
            // an id wins.
            if (translationValuesById.get(id) == null || translationValuesById.get(id).isEmpty()) {
                translationValuesById.put(id, translationValue);
            }
        }

        boolean isEmpty() {
            return translationValuesById.isEmpty();
        }

        boolean containsId(String id) {
            return translationValuesById.containsKey(id);
        }
    }
}
