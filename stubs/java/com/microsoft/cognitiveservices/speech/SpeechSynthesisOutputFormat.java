// Stand-in for the Azure Speech SDK (its client only talks to the Azure cloud, which cannot be reached here): the text is spoken by espeak-ng into the output file.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Audio16Khz32KBitRateMonoMp3
}
