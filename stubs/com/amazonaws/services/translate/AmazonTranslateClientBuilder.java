/*
 * Stand-in for AWS Translate behind the client builder of com.amazonaws:aws-java-sdk-translate
 * (AmazonTranslateClient.builder(); the zone's Translation server): no translation service is
 * reachable here and no served package translates, so build() returns one client shared by the
 * process that pseudo-translates: the text comes back marked with the target language code,
 * "[fr] Red" for "Red" from en to fr (the same text when source and target are the same language).
 * Each request is appended (source and target codes, text) to translate.log in the folder of the
 * setting StandInFolder (see net.sysaza.standins.StandInRecord). Credentials and region are
 * accepted and not used.
 */
package com.amazonaws.services.translate;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;

import net.sysaza.standins.StandInRecord;

public final class AmazonTranslateClientBuilder {

    private static final AmazonTranslate CLIENT = new AbstractAmazonTranslate() {
        @Override
        public TranslateTextResult translateText(TranslateTextRequest request) {
            final String source = request.getSourceLanguageCode();
            final String target = request.getTargetLanguageCode();
            StandInRecord.append("translate.log", source + " " + target + " " + request.getText());
            // Unlike Translate, a source of "auto" is not detected: "auto" to en gives "[en] " and
            // the text.
            return new TranslateTextResult().withTranslatedText(
                    source.equals(target) ? request.getText() : "[" + target + "] " + request.getText());
        }
    };

    public static AmazonTranslateClientBuilder standard() {
        return new AmazonTranslateClientBuilder();
    }

    public AmazonTranslateClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonTranslateClientBuilder withRegion(String region) {
        return this;
    }

    public AmazonTranslate build() {
        return CLIENT;
    }
}
