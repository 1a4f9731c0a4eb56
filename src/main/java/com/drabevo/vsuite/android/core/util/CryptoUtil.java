package com.drabevo.vsuite.android.core.util;

import com.drabevo.vsuite.android.core.model.dao.DeviceDao;
import com.drabevo.vsuite.android.core.model.entity.Device;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PIN blocks and their 3DES encryption under the device's future keys. Hex text in and out.
 */
public class CryptoUtil {

    /**
     * The key serial number: the device id followed by the current key index as four hex digits,
     * which tells the backend the key a PIN block was encrypted under.
     */
    public static String getKsn() {
        Device device = IocUtil.inject(DeviceDao.class).getSingle();
        return device.getDeviceId() + String.format(Locale.US, "%04X", device.getCurrentKeyIndex());
    }

    /**
     * An ISO 9564 format-0 PIN block: the PIN field ("0", the PIN length, the PIN, "F" padding)
     * XOR the PAN field ("0000" and the 12 digits before the last one of the number).
     */
    public static String constructPinBlock(String msisdn, String pin) {
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (pinField.length() < 16)
            pinField.append('F');

        String digits = msisdn.replaceAll("\\D", "");
        String account = "000000000000" + digits.substring(0, digits.length() - 1);
        String panField = "0000" + account.substring(account.length() - 12);

        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++)
            block.append(Character.forDigit(Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16), 16));
        return block.toString().toUpperCase(Locale.US);
    }

    /**
     * DESede/ECB/NoPadding; a double-length (16 byte) key is used as K1 K2 K1.
     */
    public static String encrypt3DesHex(String keyHex, String dataHex) {
        try {
            byte[] key = fromHex(keyHex.length() == 32 ? keyHex + keyHex.substring(0, 16) : keyHex);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            byte[] encrypted = cipher.doFinal(fromHex(dataHex));

            StringBuilder hex = new StringBuilder();
            for (byte b : encrypted)
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("3DES encryption failed", e);
        }
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
