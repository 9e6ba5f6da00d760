// Stand-in for the Azure Speech SDK (its client only talks to the Azure cloud, which cannot be reached here): the text is spoken by espeak-ng into the output file.
package com.microsoft.cognitiveservices.speech.audio;

public class AudioConfig {
    public final String file;

    public AudioConfig(String file) {
        this.file = file;
    }

    public static AudioConfig fromWavFileOutput(String file) {
        return new AudioConfig(file);
    }
}
