// Stand-in for the Azure Speech SDK (its client only talks to the Azure cloud, which cannot be reached here): the text is spoken by espeak-ng into the output file.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

public class SpeechSynthesizer {
    public final AudioConfig output;

    public SpeechSynthesizer(SpeechConfig config, AudioConfig output) {
        this.output = output;
    }

    /** Speaks the text of the SSML (its tags dropped) into the output file; the result is the exit code. */
    public int SpeakSsml(String ssml) {
        String text = ssml.replaceAll("<[^>]*>", " ").trim();
        try {
            return new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", output.file, text).inheritIO().start().waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
