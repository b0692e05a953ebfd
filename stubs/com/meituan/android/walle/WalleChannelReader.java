// Stand-in for Walle's channel reader (no registry serves Walle): reads the channel pair
// (ID 0x71777777, UTF-8 JSON such as {"channel":"huawei"}) from the installed APK's Signing Block.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CHANNEL_ID = 0x71777777;
    private static final String MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    /** The APK's channel, or null when it has none or can't be read. */
    public static ChannelInfo getChannelInfo(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            // The End of Central Directory record (22 bytes and a comment of up to 65535) gives the
            // central directory's offset; the Signing Block ends just before it.
            for (long eocd = apk.length() - 22; eocd >= Math.max(0, apk.length() - 22 - 0xffff); eocd--) {
                apk.seek(eocd);
                if (Integer.reverseBytes(apk.readInt()) != EOCD_SIGNATURE) continue;
                apk.seek(eocd + 16);
                long centralDirectory = Integer.toUnsignedLong(Integer.reverseBytes(apk.readInt()));
                apk.seek(centralDirectory - 24);
                long blockSize = Long.reverseBytes(apk.readLong());
                byte[] magic = new byte[16];
                apk.readFully(magic);
                if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) return null;
                // ID-value pairs: 8-byte length (of ID and value), 4-byte ID, then the value.
                for (long pair = centralDirectory - blockSize; pair < centralDirectory - 24; ) {
                    apk.seek(pair);
                    long length = Long.reverseBytes(apk.readLong());
                    if (Integer.reverseBytes(apk.readInt()) == CHANNEL_ID) {
                        byte[] value = new byte[(int) (length - 4)];
                        apk.readFully(value);
                        // Unlike Walle, which turns the JSON's other keys into the ChannelInfo's
                        // extra info, this stub keeps only the "channel" value and drops
                        // everything else in the pair.
                        return new ChannelInfo(new JSONObject(new String(value, StandardCharsets.UTF_8)).getString("channel"));
                    }
                    pair += 8 + length;
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
