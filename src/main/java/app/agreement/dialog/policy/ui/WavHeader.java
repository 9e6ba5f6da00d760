/*
 * Holds the fields of a WAV header and serializes them with toBytes, writing the RIFF, fmt and
 * data chunk headers in that fixed order. Integers go out little-endian through writeInt and
 * writeShort, and the four-letter tags go out through writeChars. No field is computed here, so
 * the caller must set riffSize, byteRate, blockAlign, dataSize and the format fields before
 * serializing.
 */
package app.agreement.dialog.policy.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * WAV文件头格式定义和组装的类
 * 封装WAV文件头信息
 */
public class WavHeader {

    // riff包,分块chunk的ID，字节数：4，ASCII码：4个字母 'RIFF'
    public final char riffId[] = { 'R', 'I', 'F', 'F' };
    // riff包，分块chunk的实际大小,不包含"RIFF"和本字段,整个文件字节数-8,小端(低字节在前，高字节在后)
    public int riffSize;
    // riff包,wav 分块的类型,字节数：4，ASCII码：4个字母,'WAVE'
    public char waveId[] = { 'W', 'A', 'V', 'E' };
    // fmt 包, 格式区块：4字节
    public char fmtId[] = { 'f', 'm', 't', ' ' };
    // fmt 包，区块大小：32位整型=4Bytes,小端(低字节在前，高字节在后)
    public int fmtChunkSize;
    // fmt 包,编码，线性PCM=1
    public short audioFormat;
    // fmt 包,声道数：1单声道，2双声道
    public short numChannels;
    // fmt 包,采样率，比如22050,44100
    public int sampleRate;
    // fmt 包,每秒字节数,其值为采样率×通道数×采样位数/8；播放软件利用此值可以估计缓冲区所需的大小。
    public int byteRate;
    // fmt 包,每次采样字节数,值为通道数×采样位数/8
    public short blockAlign;
    // fmt 包,量化位数 ，比如 8,16
    public short bitsPerSample;
    // 数据包, 格式区块：4字节
    public char dataId[] = { 'd', 'a', 't', 'a' };
    // 数据包，波形数据的字节长度：32位整型=4Bytes,小端(低字节在前，高字节在后)
    public int dataSize;

    // 以小端序写入2字节
    public final void writeShort(ByteArrayOutputStream output, int val) throws IOException {
        byte[] dest = new byte[2];
        // val << 16 >> 24 isolates bits 8 to 15 and val << 24 >> 24 isolates bits 0 to 7. For 16
        // (0x0010) this writes 10 00.
        dest[1] = (byte) (val << 16 >> 24);
        dest[0] = (byte) (val << 24 >> 24);
        output.write(dest);
    }

    // 每个字符写入1字节
    public final void writeChars(ByteArrayOutputStream output, char val[]) {
        for (int i = 0; i < val.length; i++) {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a char above 0xFF
            // loses its high byte.
            output.write(val[i]);
        }
    }

    // 以小端序写入4字节
    public final void writeInt(ByteArrayOutputStream output, int val) throws IOException {

        byte[] dest = new byte[4];
        // Each shift pair moves one byte into the low position, lowest byte first. For example,
        // 44100 (0xAC44) is written as 44 AC 00 00.
        dest[3] = (byte) (val >> 24);
        dest[2] = (byte) (val << 8 >> 24);
        dest[1] = (byte) (val << 16 >> 24);
        dest[0] = (byte) (val << 24 >> 24);
        output.write(dest);
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        writeChars(output, riffId);

        writeInt(output, riffSize);

        writeChars(output, waveId);
        writeChars(output, fmtId);
        writeInt(output, fmtChunkSize);
        writeShort(output, audioFormat);
        writeShort(output, numChannels);
        writeInt(output, sampleRate);
        writeInt(output, byteRate);
        writeShort(output, blockAlign);
        writeShort(output, bitsPerSample);
        writeChars(output, dataId);
        writeInt(output, dataSize);

        output.flush();
        // The result is 44 bytes: four 4-byte tags, five 4-byte integers and four 2-byte shorts,
        // in field order.
        byte[] array = output.toByteArray();

        output.close();

        return array;
    }
}
