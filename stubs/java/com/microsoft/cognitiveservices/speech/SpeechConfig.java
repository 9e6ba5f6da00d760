// Stand-in for the Azure Speech SDK (its client only talks to the Azure cloud, which cannot be reached here): the text is spoken by espeak-ng into the output file.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    public SpeechSynthesisOutputFormat format;

    public static SpeechConfig fromSubscription(String key, String region) {
        return new SpeechConfig();
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        this.format = format;
    }
}
