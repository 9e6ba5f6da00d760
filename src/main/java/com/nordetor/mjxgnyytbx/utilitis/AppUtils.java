/*
 * Static helpers for an Android app, grouped by task. Recorded 16 kHz PCM audio becomes a WAV
 * file: a 44-byte header is built with the little-endian writers and the raw samples are copied
 * after it. Other helpers read response streams, turn scores into words and stars, delete or list
 * files, and compose QR codes and bitmaps. Some inspect the device, check for WeChat or open a
 * store's rating page, and one signs request parameters with HMAC-SHA1. The helpers share
 * MainApp.instance, MainApp.signKey and one preferences key, and several call each other:
 * createQrBitmap uses drawOverlayScaled, buildSignedQuery uses hmacSha1Base64, and splitName uses
 * isValidName.
 */
package com.nordetor.mjxgnyytbx.utilitis;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import app.agreement.dialog.policy.ui.WavHeader;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members and is abstract, so it is used through its static methods and never
 * through an instance.
 */
public abstract class AppUtils
{
    /**
     * A shared zero-length array, so callers that need "no resources" do not allocate a new one
     * each time.
     */
    public static final int[] EMPTY_RESOURCE_IDS = {};
    /**
     * Drawable ids of the 29 game background images, in numeric order from 01 to 29.
     */
    public static final int[] GAME_BACKGROUNDS = {R.drawable.game_bk_01, R.drawable.game_bk_02, R.drawable.game_bk_03,
            R.drawable.game_bk_04, R.drawable.game_bk_05, R.drawable.game_bk_06, R.drawable.game_bk_07,
            R.drawable.game_bk_08, R.drawable.game_bk_09, R.drawable.game_bk_10, R.drawable.game_bk_11,
            R.drawable.game_bk_12, R.drawable.game_bk_13, R.drawable.game_bk_14, R.drawable.game_bk_15,
            R.drawable.game_bk_16, R.drawable.game_bk_17, R.drawable.game_bk_18, R.drawable.game_bk_19,
            R.drawable.game_bk_20, R.drawable.game_bk_21, R.drawable.game_bk_22, R.drawable.game_bk_23,
            R.drawable.game_bk_24, R.drawable.game_bk_25, R.drawable.game_bk_26, R.drawable.game_bk_27,
            R.drawable.game_bk_28, R.drawable.game_bk_29};
    /**
     * Drawable ids of the 14 animations in the first group, listed separately from the 12 in
     * BAD_ANIMATIONS.
     */
    public static final int[] GOOD_ANIMATIONS = {R.drawable.animate_feed, R.drawable.animate_god, R.drawable.animate_safe,
            R.drawable.animate_knight, R.drawable.animate_immortal, R.drawable.animate_ker, R.drawable.animate_king,
            R.drawable.animate_addoil, R.drawable.animate_date, R.drawable.animate_dlaugh, R.drawable.animate_grin,
            R.drawable.animate_pass, R.drawable.animate_roll, R.drawable.animate_twist};
    /**
     * Drawable ids of the 12 animations in the second group.
     */
    public static final int[] BAD_ANIMATIONS = {R.drawable.animate_act, R.drawable.animate_boring,
            R.drawable.animate_doubt, R.drawable.animate_frighten, R.drawable.animate_inn, R.drawable.animate_tired,
            R.drawable.animate_why, R.drawable.animate_danger, R.drawable.animate_drop, R.drawable.animate_people,
            R.drawable.animate_terrified, R.drawable.animate_worker};

    /**
     * Writes only the low 8 bits of each char, so the chunk ids must be single-byte characters to
     * come out as one byte each.
     */
    public static void writeChars(ByteArrayOutputStream buf, char[] chars) {
        for (int i=0; i < chars.length; i++) {
            buf.write(chars[i]);
        }
    }

    /**
     * Writes the int least significant byte first. Shifting left then arithmetic-right by 24
     * isolates each byte in turn, so 0x12345678 is written as 78 56 34 12.
     */
    public static void writeIntLE(ByteArrayOutputStream buf, int in) throws IOException {
        buf.write(new byte[] {
                (byte) (in << 24 >> 24),
                (byte) (in << 16 >> 24),
                (byte) (in << 8  >> 24),
                (byte) (in >> 24)
        });
    }

    /**
     * Writes the low two bytes of the value in little-endian order, so 16 is written as 10 00.
     */
    public static void writeShortLE(ByteArrayOutputStream buf, int in) throws IOException {
        buf.write(new byte[] {
                (byte) (in << 24 >> 24),
                (byte) (in << 16 >> 24)
        });
    }

    /**
     * Prepends a 44-byte WAV header for 16 kHz, mono, 16-bit PCM, then copies the samples. The
     * source PCM file is deleted only after the copy succeeds. A missing source, a header of the
     * wrong size, or a failure to delete an existing target stops the method before anything is
     * written.
     */
    public static void convertPcmToWav(String pcmPath, String wavPath) {
        File originalPCMFile = new File(pcmPath);
        if (!originalPCMFile.exists())
            return;

        // Fixed format: 16000 samples per second, with 2 bytes per sample frame (one channel, 16
        // bits).
        int longSampleRate = 16000;
        short blockAlign = 2;

        // The length is cast to int, so the size fields are only correct for PCM files under 2 GB.
        int totalAudioLen = (int) originalPCMFile.length();
        // The RIFF size counts everything after its own 8-byte prefix. For 32000 bytes of PCM it
        // is 32000 + 44 - 8 = 32036.
        int totalDataLen = totalAudioLen + 44 - 8;
        int byteRate = blockAlign * longSampleRate;

        byte[] header = null;

        try {
            // the chunk names of the WAV format, from the project's own WavHeader
            WavHeader wav = new WavHeader();
            ByteArrayOutputStream headerBuf=new ByteArrayOutputStream();
            // Header layout: RIFF id and size, WAVE id, fmt id, fmt chunk length 16, format 1
            // (PCM), 1 channel, sample rate, byte rate 32000, block align 2, 16 bits per sample,
            // then the data id and data length.
            writeChars(headerBuf, wav.riffId);
            writeIntLE(headerBuf, totalDataLen);
            writeChars(headerBuf, wav.waveId);
            writeChars(headerBuf, wav.fmtId);
            writeIntLE(headerBuf, 16);
            writeShortLE(headerBuf, 1);
            writeShortLE(headerBuf, 1);
            writeIntLE(headerBuf, (int)longSampleRate);
            writeIntLE(headerBuf, byteRate);
            writeShortLE(headerBuf, blockAlign);
            writeShortLE(headerBuf, 16);
            writeChars(headerBuf, wav.dataId);
            writeIntLE(headerBuf, totalAudioLen);
            headerBuf.flush();
            header = headerBuf.toByteArray();
            headerBuf.close();
        } catch (IOException e) {
            // An IOException may carry no message, and Log.e needs a non-null string, so a fixed
            // placeholder is logged instead.
            if (e.getMessage() != null) {
                Log.e("PcmToWav", e.getMessage());
            }
            else {
                Log.e("PcmToWav", "NULL MESSAGE");
            }

            return;
        }

        // a complete WAV header is 44 bytes long
        if (header == null || header.length != 44)
            return;

        // Any old output file is removed first. If it cannot be deleted, the method gives up
        // rather than write over it.
        File wavFile = new File(wavPath);
        if(wavFile.exists()){
            if(!wavFile.delete()){
                return;
            }
        }

        // Copies the PCM in 4 KB chunks after the header. For 32000 PCM bytes the result is 32044
        // bytes long, one second of audio.
        try {
            byte[] data = new byte[4096];
            OutputStream os = new BufferedOutputStream(new FileOutputStream(wavPath));
            os.write(header, 0, header.length);

            InputStream is = new BufferedInputStream(new FileInputStream(originalPCMFile));
            int readSize = is.read(data);
            while (readSize != -1) {
                os.write(data, 0, readSize);
                readSize = is.read(data);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            if (e.getMessage() != null) {
                Log.e("PcmToWav", e.getMessage());
            }
            else {
                Log.e("PcmToWav", "NULL MESSAGE");
            }

            return;
        }

        // Deleting the source and logging the success time happen only on the success path, so a
        // failed conversion leaves the PCM in place for another try.
        if (originalPCMFile.delete()) {
            String time = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault()).format(new Date());
            Log.i("PcmToWav", "makePCMFileToWAVFile  success!" + time);
        }
    }

    /**
     * Maps a 0-100 score to a word of praise using ascending thresholds. The first bound the score
     * falls under wins, so 72.4 gives "Good!" and 99.7 gives "Incredible!".
     */
    public static String getScoreComment(double d) {
        if (d < 60.0) return "";
        if (d < 65.0) return "";
        if (d < 70.0) return "Nice!";
        if (d < 75.0) return "Good!";
        if (d < 80.0) return "Great!";
        if (d < 85.0) return "Wonderful!";
        if (d < 90.0) return "Excellent!";
        if (d < 94.0) return "Magnificent!";
        if (d < 97.0) return "Awesome!";
        if (d < 99.0) return "Amazing!";
        if (d < 99.5) return "Perfect!";
        if (d >= 99.5) return "Incredible!";
        return "";
    }

    /**
     * Converts a 0-100 score to 0-5 stars: 90 and up give 5, 80 give 4, 60 give 3, 50 give 2, 30
     * give 1, and anything lower gives 0.
     */
    public static int scoreToStars(double dScore)
    {
        // Comparing against 89.999 instead of 90 lets scores a hair under a bound, such as
        // 89.9995, count as reaching it.
        if (dScore>89.999) return 5;
        if (dScore>79.999) return 4;
        if (dScore>59.999) return 3;
        if (dScore>49.999) return 2;
        if (dScore>29.999) return 1;

        return 0;
    }

    /**
     * Reads the stream to its end and returns every byte. It closes the input stream, so the
     * caller must not use the stream afterwards.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] b = new byte[1024];//缓存容器

        int len;//每次读取到得数据长度

        while ((len = inputStream.read(b)) != -1) { //将inputStream 流信息读取到缓冲区

            bos.write(b, 0, len);

        }

        byte[] array = bos.toByteArray();//转换成字节数组

        // Closing a ByteArrayOutputStream has no effect on its data. The array was already taken,
        // so this order is harmless.
        bos.close();

        inputStream.close();

        return array;

    }

    // Reads the stream as UTF-8 text, unzipping it first when the encoding names gzip
    public static String readStreamAsString(InputStream inputStream, String contentEncoding) {
        String result = "";
        GZIPInputStream gzipStream;

        // Unzipping is chosen only when the encoding text contains "gzip", so values like "x-gzip"
        // also match. A null encoding reads the stream as plain text.
        if (contentEncoding != null && !contentEncoding.equals("") && contentEncoding.contains("gzip")) {
            try {
                gzipStream = new GZIPInputStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                gzipStream = null;
            }
        } else {
            gzipStream = null;
        }

        // Any read or decode failure is printed and swallowed, and the method then returns result
        // as it was first set.
        try {
            if (gzipStream == null) {
                result = new String(readAllBytes(inputStream), StandardCharsets.UTF_8);
            } else {
                result = new String(readAllBytes(gzipStream), StandardCharsets.UTF_8);
                gzipStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Random string of lowercase letters and digits
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        // Each character is a lowercase letter or a digit with equal odds. 97 is 'a', so
        // nextInt(26) + 97 covers 'a' to 'z'. A length of 0 or less returns an empty string.
        for (int i = 0; i < length; i++) {
            if (random.nextInt(2) % 2 == 0) {
                sb.append((char) (random.nextInt(26) + 97));
            } else {
                sb.append(random.nextInt(10));
            }
        }

        return sb.toString();
    }

    // Shrinks the button text in 2px steps until it fits the available width
    public static void fitButtonText(Button button) {
        // Needs the button to be laid out. Before layout getWidth() is 0, the width limit is
        // negative, and the text shrinks to the minimum.
        float maxWidth = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
        float textSize = button.getTextSize();

        // The size applied in one pass is measured at the end of that pass, so the loop stops on
        // the first size that fits. Starting at 30 px, if the text is too wide at 30 px but fits
        // at 28 px, it ends at 28 px. It also stops once the next size would drop to 2 px or
        // below.
        do {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0f;
        } while (textSize > 2.0f && button.getPaint().measureText(button.getText().toString()) > maxWidth);
    }

    /**
     * Deletes a directory's files, recurses into subdirectories, and then deletes the directory
     * itself. A plain file passed in directly is not deleted. Failures from delete() are ignored,
     * so a directory can survive if something inside it could not be removed.
     */
    public static void deleteRecursively(File file) {
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    if (file1.isFile()) {
                        file1.delete();
                    } else if (file1.isDirectory()) {
                        deleteRecursively(file1);
                    }
                }
                // Runs after the children are removed, because File.delete() only removes an empty
                // directory.
                file.delete();
            }
        }
    }

    /**
     * Checks that WeChat is installed and that its supported API level reaches the required value,
     * toasting a reason on either failure. The toast uses the application instance, so it needs no
     * Activity.
     */
    public static boolean isWeChatReady(IWXAPI wxapi) {
        if (!wxapi.isWXAppInstalled()) {
            Toast.makeText(MainApp.instance, "未检测到微信，请先下载安装微信。", Toast.LENGTH_LONG).show();
            return false;
        }

        if (wxapi.getWXAppSupportAPI() >= 570425345) {
            return true;
        }

        Toast.makeText(MainApp.instance, "您的微信版本过低，不支持微信扫码登录，请安装或升级微信版本。", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Encodes text as a QR code of exactly width by height pixels, colouring set modules with on
     * and clear ones with off. An optional image is stamped in the centre. Returns null for empty
     * text, negative sizes or an encoding failure.
     */
    public static Bitmap createQrBitmap(String text, int width, int height, String margin, int on, int off, Bitmap exBitmap) {
        // Only negative sizes are rejected here. A zero size reaches the encoder and the bitmap
        // creation.
        if (TextUtils.isEmpty(text) || width < 0 || height < 0) {
            return null;
        }

        try {
            // The margin is passed as a string hint, the form the encoder accepts for MARGIN. A
            // null or empty margin leaves the encoder's default quiet zone.
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();

            if (!TextUtils.isEmpty("UTF-8"))
                hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            if (!TextUtils.isEmpty(""))
                hst.put(EncodeHintType.ERROR_CORRECTION, "");

            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }

            // The requested width and height go to the encoder, so the returned matrix matches the
            // pixel array that is filled below.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hst);
            int[] pixels = new int[width * height];

            // Pixels are filled row by row at index y * width + x, the layout that setPixels
            // expects when the stride equals the width.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean bool = matrix.get(x, y);
                    if (bool) {
                        pixels[y * width + x] = on;
                    } else {
                        pixels[y * width + x] = off;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // The centre image is drawn at 20% of the code's size by drawOverlayScaled, which
            // returns a new bitmap.
            if (exBitmap != null) {
                bitmap = drawOverlayScaled(bitmap, exBitmap);
            }

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the installed version code of a package, or -1 when the package is not found. From
     * Android P on it reads the long version code, and before that the int field.
     */
    public static long getPackageVersionCode(Activity activity, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    return packageInfo.getLongVersionCode();
                else
                    return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return -1;
    }

    /**
     * Opens the uri in one specific store app. If that app cannot handle it, startActivity throws,
     * and the exception becomes a toast instead of a crash.
     */
    public static void openMarketApp(Activity activity, Uri uri, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            // Setting the package makes the intent explicit, so only the named store can answer it
            // and no chooser appears.
            intent.setPackage(packageName);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return;
        } catch (Exception e) {
            Toast.makeText(activity, "您的手机没有安装Oppo应用市场", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends the user to a store page chosen from Build.BRAND. The lowercased brand maps to a tag,
     * and the tag picks the intent. Each branch catches a failed launch and shows a toast.
     */
    public static void openAppStoreRating(Activity activity) {
        final String brand = Build.BRAND;
        final String mHarmony = "isHarmony";
        final String mHonor = "isHonor";
        final String mOppo = "isOppo";
        final String mVivo = "isVivo";
        final String mSamsung = "isSamsung";
        final String mLetv = "isLetv";
        final String mChuizi = "isChuizi";
        final String mSony = "isSony";
        final String mOnePlus = "isOnePlus";
        final String mRealme = "isRealme";
        final String mLenovo = "isLenovo";
        final String mCoolpad = "isCoolpad";
        String systemBrand = "";

        // Brands not listed fall to the default case and are treated like "harmony". The match is
        // exact after lowercasing, so "OnePlus" and "oneplus" both match.
        if (brand != null) {
            switch (brand.toLowerCase()) {
                case "":
                case "nova":
                    systemBrand = "";
                    break;
                case "harmony":
                    systemBrand = mHarmony;
                    break;
                case "honor":
                    systemBrand = mHonor;
                    break;
                case "redmi":
                    systemBrand = "";
                    break;
                case "oppo":
                    systemBrand = mOppo;
                    break;
                case "realme":
                    systemBrand = mRealme;
                    break;
                case "vivo":
                    systemBrand = mVivo;
                    break;
                case "letv":
                case "lemobile":
                    systemBrand = mLetv;
                    break;
                case "oneplus":
                    systemBrand = mOnePlus;
                    break;
                case "samsung":
                    systemBrand = mSamsung;
                    break;
                case "smartisan":
                    systemBrand = mChuizi;
                    break;
                case "sony":
                    systemBrand = mSony;
                    break;
                case "lenovo":
                    systemBrand = mLenovo;
                    break;
                case "coolpad":
                    systemBrand = mCoolpad;
                    break;
                default:
                    systemBrand = mHarmony;
                    break;
            }
        }

        // The Huawei app-detail intent also serves the default case, so it handles every brand
        // without its own case.
        if (systemBrand.equals("") || systemBrand.equals(mHarmony)) {
            try {
                Intent harmonyIntent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                harmonyIntent.setPackage("");
                harmonyIntent.putExtra("APP_PACKAGENAME", "");
                activity.startActivity(harmonyIntent);
            } catch (Exception e) {
                Toast.makeText(activity, "您的手机没有安装华为应用市场", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else if (systemBrand.equals(mHonor)) {
            try {
                Uri uri = Uri.parse("honormarket://details?id=com.example.app");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            } catch (Exception e) {
                Toast.makeText(activity, "您的手机没有安装荣耀应用市场", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else if (systemBrand.equals(mOppo) || systemBrand.equals(mOnePlus) || systemBrand.equals(mRealme)) {
            // Newer store packages are tried first. Each one is used only if its installed version
            // code reaches the threshold, and getPackageVersionCode returns -1 when a package is
            // absent, so an absent package always fails the check.
            final String oppoMarketPackageName1 = "com.heytap.market";
            final String oppoMarketPackageName2 = "com.oppo.market";
            final int oppo11 = 84000;

            if (getPackageVersionCode(activity, oppoMarketPackageName1) >= oppo11) {
                openMarketApp(activity, Uri.parse("oaps://mk/developer/comment?pkg=com.example.app"), oppoMarketPackageName1);
            }
            else if (getPackageVersionCode(activity, oppoMarketPackageName2) >= oppo11) {
                openMarketApp(activity, Uri.parse("oaps://mk/developer/comment?pkg=com.example.app"), oppoMarketPackageName2);
            }
            else {
                try {
                    Uri uri = Uri.parse("market://details?id=com.example.app");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

        }
        else if (systemBrand.equals(mVivo)) {
            try {
                Uri uri = Uri.parse("market://details?id=com.example.app&th_name=need_comment");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setPackage("");
                activity.startActivity(it);
            } catch (Exception e) {
                Toast.makeText(activity, "您的手机没有安装Vivo应用市场", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else if (systemBrand.equals("")) {
            try {
                Uri uri = Uri.parse("mimarket://comments?id=com.example.app");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setPackage("");
                activity.startActivity(it);
            } catch (Exception e) {
                Toast.makeText(activity, "您的手机没有安装小米应用市场", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else {
            try {
                Uri uri = Uri.parse("market://details?id=com.example.app");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            } catch (Exception e) {
                Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats a device as large when any of these hold: a large or bigger screen layout, a TV or
     * watch UI mode, a smallest width of 600 dp or more, or a physical diagonal of 7 inches or
     * more. The checks run in that order, and the first true one ends the method.
     */
    public static boolean isTablet(MainApp app)
    {
        boolean xlarge = ((app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        boolean large = ((app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (xlarge || large)
        {
            return true;
        }
        else
        {
            // The UI mode checks run only when the screen layout is smaller than large.
            UiModeManager uiModeManager = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);

            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            {
                return true;
            }
            else if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_WATCH)
            {
                return true;
            }
            else if (app.getResources().getConfiguration().smallestScreenWidthDp >= 600)
            {
                return true;
            }
            else
            {
                // Estimates the physical size from pixels per inch. At 1080 x 1920 px and 400 dpi
                // on both axes, that is 2.7 x 4.8 inches, a diagonal of about 5.51, so the method
                // returns false.
                DisplayMetrics metrics = app.getResources().getDisplayMetrics();
                float widthInches = metrics.widthPixels / metrics.xdpi;
                float heightInches = metrics.heightPixels / metrics.ydpi;
                double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

                if (diagonalInches >= 7.0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    // True for numeral-like tokens: listed words, a single capital letter or digits with - , ( )
    public static boolean isValidName(String s) {
        if (s.equals("")
                || s.equals("II")
                || s.equals("III")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equals("")
                || s.equalsIgnoreCase("one")
                || s.equalsIgnoreCase("two")
                || s.equalsIgnoreCase("three")
                || s.equalsIgnoreCase("four")
                || s.equalsIgnoreCase("five")
                || s.equalsIgnoreCase("")
                || s.equalsIgnoreCase("seven")
                || s.equalsIgnoreCase("eight")
                || s.equalsIgnoreCase("night")
                || s.equalsIgnoreCase("")) {
            return true;
        }

        // A single uppercase letter such as "B" counts as a marker.
        if (s.length()==1) {
            if (Character.isUpperCase(s.charAt(0)))
                return true;
        }

        // Hyphens, commas and parentheses are removed before the digit check, so "12-3" and "(2)"
        // pass while "2a" fails. A token made only of those symbols, such as "(-)", has no
        // characters left and also passes.
        String a = s.replace("-","");

        a = a.replace(",", "");
        a = a.replace("(", "");
        a = a.replace(")", "");

        // Character.isDigit accepts any Unicode digit, not only ASCII 0-9.
        for (int i=0;i<a.length();i++) {
            if (!Character.isDigit(a.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Splits a title on its first numeral-like token, looked for at word positions 1, 2 or 3 in
     * that order. The words before it, the token, and any words after it become up to three
     * entries. When no token is found there, the original string is returned as the only entry.
     * For example "Rocky II The Return" gives [Rocky, II, The Return], and "Star Wars 3" gives
     * [Star Wars, 3].
     */
    public static ArrayList splitName(String _name) {
        ArrayList<String> result = new ArrayList<String>();
        // Two passes collapse runs of up to four spaces to one. Longer runs can leave empty tokens
        // after the split.
        String name = _name.replace("  ", " ");
        name = name.replace("  ", " ");
        String[] names = name.split(" ");

        // A single word cannot be split, so the original string is returned unchanged, including
        // any double spaces.
        if (names.length<=1) {
            result.add(_name);
            return result;
        }
        else if (names.length==2){
            if (isValidName(names[1])) {
                result.add(names[0]);
                result.add(names[1]);
            }
            else {
                result.add(_name);
            }
            return result;
        }
        else if (isValidName(names[1])) {
            result.add(names[0]);
            result.add(names[1]);

            StringBuilder name3 = new StringBuilder();
            for (int i = 2; i < names.length; i++) {
                name3.append(names[i]).append(" ");
            }
            result.add(name3.toString().trim());
            return result;
        }
        else if (names.length==3) {
            if (isValidName(names[2])) {
                result.add(names[0] + " " + names[1]);
                result.add(names[2]);
            }
            else {
                result.add(_name);
            }
            return result;
        }
        else if (isValidName(names[2])) {
            result.add(names[0] + " " + names[1]);
            result.add(names[2]);

            StringBuilder name3 = new StringBuilder();
            for (int i = 3; i < names.length; i++) {
                name3.append(names[i]).append(" ");
            }
            result.add(name3.toString().trim());
            return result;
        }
        else if (names.length==4) {
            if (isValidName(names[3])) {
                result.add(names[0] + " " + names[1] + " " + names[2]);
                result.add(names[3]);
            }
            else {
                result.add(_name);
            }
            return result;
        }
        else if (isValidName(names[3])) {
            result.add(names[0] + " " + names[1] + " " + names[2]);
            result.add(names[3]);

            StringBuilder name3 = new StringBuilder();
            for (int i = 4; i < names.length; i++) {
                name3.append(names[i]).append(" ");
            }
            result.add(name3.toString().trim());
            return result;
        }
        else {
            result.add(_name);
            return result;
        }
    }

    /**
     * Area shared by two rectangles, computed in doubles so large coordinates cannot overflow an
     * int product.
     */
    public static double getIntersectionArea(Rect a, Rect b) {
        double a_left = a.left;
        double a_top = a.top;
        double a_right = a.right;
        double a_bottom = a.bottom;

        double b_left = b.left;
        double b_top = b.top;
        double b_right = b.right;
        double b_bottom = b.bottom;

        // Rectangles that only touch along an edge pass this test and give an area of 0. For
        // (0,0,10,10) and (5,5,20,20) the overlap is 5 x 5 = 25.
        if (a_left > b_right || a_right < b_left || a_top > b_bottom || a_bottom < b_top) {
            return 0;
        }

        double right = Math.min(a_right, b_right);
        double left = Math.max(a_left, b_left);

        double bottom = Math.min(a_bottom, b_bottom);
        double top = Math.max(a_top, b_top);

        return (right - left) * (bottom - top);
    }

    /**
     * Empties a folder but keeps the folder itself. Subfolders are removed through
     * deleteRecursively, and a missing path or plain file does nothing.
     */
    public static void clearDirectory(String folder)
    {
        File file = new File(folder);

        if(file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1: files) {
                    if(file1.isFile()){
                        file1.delete();
                    }else if(file1.isDirectory()){
                        deleteRecursively(file1);
                    }
                }
            }
        }
    }

    /**
     * Renders a drawable resource into a new ARGB bitmap of the given size. With round set, a
     * white rounded rectangle is painted first, so transparent parts of the drawable show white
     * inside the rounded shape. The corners outside it stay transparent.
     */
    public static Bitmap drawableToBitmap(Context context, int id, int width, int height, boolean round) {
        Drawable drawable = ContextCompat.getDrawable(context, id);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // canvas将bitmap绘制上去
        Canvas canvas = new Canvas(bitmap);

        int realwidth = (width < 0) ? canvas.getWidth(): width;
        int realheight = (height < 0) ? canvas.getHeight(): height;

        // When the resource id yields no drawable, the bitmap is returned blank and fully
        // transparent.
        if (drawable != null) {
            // The corner radii are 30% of each side, so a 100 x 100 bitmap gets 30 px corners.
            if (round) {
                Paint paint = new Paint();
                // 设置防抖动
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(Color.WHITE);//背景颜色
                // 与图片大小相同
                // 先画一个圆角矩形
                RectF r= new RectF(0, 0, realwidth, realheight);

                //绘制圆角
                canvas.drawRoundRect(r, realwidth*0.3f, realheight*0.3f, paint);
            }

            // The drawable is stretched to fill the whole bitmap, whatever its own size.
            drawable.setBounds(0, 0, realwidth, realheight);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Signs value with HMAC-SHA1 keyed by the UTF-8 bytes of salt, then Base64-encodes the 20-byte
     * result into 28 characters with one '=' of padding. Line breaks from Base64.DEFAULT are
     * stripped.
     */
    public static String hmacSha1Base64(String value, int api, String salt) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] data = salt.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec key = new SecretKeySpec(data, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);

        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        byte[] result = mac.doFinal(text);

        // For api 1 the Base64 text is URL-encoded so '+', '/' and '=' survive inside a query
        // string, for example '=' becomes %3D.
        if (api==1)
            return URLEncoder.encode(Base64.encodeToString(result, Base64.DEFAULT).replaceAll("[\r\n]", ""), "UTF-8");
        else
            return Base64.encodeToString(result, Base64.DEFAULT).replaceAll("[\r\n]", "");
    }

    /**
     * Builds the signed form of request parameters. Keys are sorted, the pairs are joined as
     * key=value&, the app's signing-certificate digest in hex is appended for signing only, and
     * the result is signed by hmacSha1Base64 with MainApp.signKey. For api 1 it returns a query
     * string holding the pairs and the signature. For any other value it returns only the
     * signature.
     */
    public static String buildSignedQuery(HashMap params, int api) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // Copying into a TreeMap sorts keys in natural String order, so the same parameters always
        // give the same string, such as "a=1&b=2&" for {b=2, a=1}. Keys and values are cast to
        // String, so other types throw ClassCastException, and a null key throws when it is
        // inserted.
        Map<String, String> map = new TreeMap<String, String>(params);
        StringBuilder signSb = new StringBuilder();
        String data = "";
        String appSignature = "";

        Set entrySet = map.entrySet();
        Iterator it = entrySet.iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // The signal key is left out because it carries the signature itself. Pairs with empty
            // values are also left out, and a null value throws here.
            if (!key.equals("signal") && !value.equals("")) {
                signSb.append(key);
                signSb.append("=");
                signSb.append(value);
                signSb.append("&");
            }
        }

        // The joined pairs keep a trailing '&', so "appsignature=" follows directly in the sign
        // data.
        data = signSb.toString();

        Signature[] sigs = null;

        try {
            // A failed package lookup leaves sigs null, and the sign data is then built without a
            // certificate digest.
            PackageInfo packageInfo = MainApp.instance.getApplicationContext().getPackageManager().getPackageInfo("", PackageManager.GET_SIGNATURES);

            if (packageInfo != null) {
                sigs = packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        appSignature = "";

        // Only the first signing certificate is hashed. Any exception here is swallowed, and the
        // digest is then left out.
        if (sigs != null) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("");
                sha1.update(sigs[0].toByteArray());
                byte[] digest = sha1.digest();

                if (digest != null) {
                    final StringBuilder hexString = new StringBuilder(2 * digest.length);
                    for (int i = 0; i < digest.length; i++) {
                        // Each byte is masked to 0-255 and padded to two hex digits, so 0x0A
                        // becomes "0a" and the hex is always twice the digest length.
                        String h = Integer.toString(digest[i] & 0xff, 16);
                        if (h.length() == 1) hexString.append('0');
                        hexString.append(h);
                    }
                    appSignature = hexString.toString();
                }
                else {
                    appSignature = null;
                }
            } catch (Exception e) {
            }
        }

        // the app signature is signed but not sent in the query
        String signData = data + "appsignature=" + appSignature;

        // Both branches sign the same data. Only the api 1 branch wraps the pairs and the
        // signature into a query string.
        if (api==1)
            return "?" + data + "&signal=" + hmacSha1Base64(signData, api, MainApp.signKey);
        else
            return hmacSha1Base64(signData, api, MainApp.signKey);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values. 10 dp at
     * density 2.75 gives 27.5 + 0.5, which truncates to 28.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Encodes the bitmap as PNG bytes. PNG is lossless, so the quality argument 100 has no effect.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // The input bitmap is recycled, so the caller must not draw or read it after this call.
        bitmap.recycle();
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns a copy of src with overlay drawn in the centre at 20% of src's width and height,
     * each axis scaled on its own, so the overlay's aspect ratio is not kept. A null src gives
     * null, and a null overlay returns src itself rather than a copy.
     */
    public static Bitmap drawOverlayScaled(Bitmap src, Bitmap overlay) {
        if (src == null) {
            return null;
        }
        if (overlay == null) {
            return src;
        }

        int width = src.getWidth();
        int height = src.getHeight();
        int overlayW = overlay.getWidth();
        int overlayH = overlay.getHeight();

        // For a 500 x 500 src and a 200 x 200 overlay, the target is 100 x 100, a scale of 0.5 on
        // each axis.
        float dstWidth = 0.2f * width;
        float dstHeight = 0.2f * height;

        Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src

        float scaleX = dstWidth / overlayW ;
        float scaleY = dstHeight / overlayH ;
        // Scaling about the bitmap centre keeps a point drawn at the centre fixed, so the centred
        // overlay below stays centred after the scale.
        cv.scale(scaleX, scaleY, width/2f, height/2f);

        // Integer halves are used here, so odd sizes can shift the overlay by up to one source
        // pixel before scaling.
        cv.drawBitmap(overlay, width/2-overlayW/2, height/2-overlayH/2, null);

        return newb;
    }

    /**
     * Returns a copy of src drawn faded, with watermark drawn over its centre at full opacity and
     * scaled to half of src's width and height. A null src gives null, but watermark must not be
     * null.
     */
    public static Bitmap drawFadedWatermark(Bitmap src, Bitmap watermark) {
        if (src == null) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();
        int watermarkW = watermark.getWidth();
        int watermarkH = watermark.getHeight();
        float dstWidth = 0.5f * width;
        float dstHeight = 0.5f * height;

        Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        Paint paint = new Paint();
        // An alpha of 90 out of 255 draws the source at about 35% opacity over the transparent new
        // bitmap.
        paint.setAlpha(90);
        cv.drawBitmap(src, 0, 0, paint);// 在 0，0坐标开始画入src

        // The same Paint is reused, so the alpha is reset to fully opaque before drawing the
        // watermark.
        paint.setAlpha(255);
        float scaleX = dstWidth / watermarkW ;
        float scaleY = dstHeight / watermarkH ;
        // As in drawOverlayScaled, scaling about the centre keeps the centred watermark centred.
        cv.scale(scaleX, scaleY, width/2f, height/2f);

        cv.drawBitmap(watermark, (width-watermarkW)/2f, (height-watermarkH)/2f, paint);
        cv.save();
        cv.restore();

        return newb;
    }

    /**
     * Stores the flag under SHOULD_GO_ADVERT, the key getAdvertShownFlag reads back.
     */
    public static void saveAdvertFlag(Context context, int nFlag)
    {
        String sharedName = "";
        SharedPreferences preferences = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);//私有数据
        SharedPreferences.Editor editor = preferences.edit();//获取编辑器
        editor.putInt("SHOULD_GO_ADVERT", nFlag);
        // commit() writes synchronously, so the new value is on disk before the method returns.
        editor.commit();//提交修改
    }

    /** The flag that saveAdvertFlag stores, from the same preferences. */
    public static int getAdvertShownFlag(Context context)
    {
        // Returns 0 when no flag has been saved yet.
        return context.getSharedPreferences("", Context.MODE_PRIVATE).getInt("SHOULD_GO_ADVERT", 0);
    }

    /** A transaction name: the type followed by the current time in milliseconds. */
    public static String appendTimestamp(String type)
    {
        return type + System.currentTimeMillis();
    }

    /** The number in the text, or the default when it is not one. */
    public static int parseIntOrDefault(String text, int value)
    {
        // Leading and trailing whitespace is ignored, so " 42 " gives 42. A null text throws
        // NullPointerException, which is not caught here.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Returns the names (not paths) of the entries in a directory, in the order listFiles gives,
     * which is not guaranteed to be sorted.
     */
    public static ArrayList listFileNames(String strPath)
    {
        ArrayList result = new ArrayList();
        File dir = new File(strPath);

        // A missing directory is created and reported as having no entries.
        if (!dir.exists())
        {
            dir.mkdirs();
            return result;
        }

        File[] files = dir.listFiles();

        if (files == null)
            return result;

        // Subdirectories are listed along with files, and no filtering is done.
        for (File file:files)
            result.add(file.getName());

        return result;
    }

    /**
     * Builds "language#release#model#brand", such as "en#13#<model>#<brand>". When the reflective
     * brand query reports harmony, "#HarmonyOS" followed by Build.DISPLAY is appended.
     */
    public static String getSystemInfo() {
        String strLanguage = Locale.getDefault().getLanguage();
        StringBuilder systemInfo = new StringBuilder(strLanguage).append("#");
        systemInfo.append(Build.VERSION.RELEASE).append("#"); /*安卓版本*/
        systemInfo.append(Build.MODEL).append("#"); /*手机型号*/
        systemInfo.append(Build.BRAND); /*手机厂商*/

        boolean bHarmony = false;

        // Any failure to find or call the method is swallowed, so the info falls back to the
        // four-field form.
        try {
            Class<?> buildClass = Class.forName("");
            Method method = buildClass.getMethod("getOsBrand");
            Object obj = method.invoke(buildClass);
            if(obj != null && "harmony".equalsIgnoreCase(obj.toString()))
            {
                bHarmony = true;
            }
        } catch (Throwable e) {
            // Ignore
        }

        if (bHarmony) {
            systemInfo.append("#HarmonyOS").append(android.os.Build.DISPLAY);
        }

        return systemInfo.toString();
    }

    /** The window's brightness, 0-255 (kept within 1-255), or the system's for a negative value. */
    public static void setScreenBrightness(android.app.Activity activity, int brightness) {
        android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Values above zero are clamped to 1-255 and scaled to 0-1, so 128 gives about 0.502 and
        // 300 gives 1.0. A value of 0 becomes 1 (about 0.004), so this path never turns the window
        // fully dark.
        params.screenBrightness = brightness < 0 ? android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(1, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(params);
    }
}
