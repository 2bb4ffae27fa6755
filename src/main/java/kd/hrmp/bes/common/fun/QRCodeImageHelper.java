/*
 * Renders text as a PNG QR code and returns it Base64-encoded, so it can be embedded as text.
 * Failures are logged and turned into an empty string rather than thrown.
 */
package kd.hrmp.bes.common.fun;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 二维码图片
 */
public class QRCodeImageHelper {

    private static final Log LOG = LogFactory.getLog(QRCodeImageHelper.class);

    /**
     * Base64 text of a PNG QR code of the content; "" when the content is empty or cannot be encoded.
     */
    public static String generateQRCodeImage(String content, int width, int height) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        try {
            // Declaring UTF-8 lets non-ASCII text such as Chinese be encoded; width and height are
            // the requested size in pixels.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            // Plain Base64 without a data URI prefix; callers add any prefix they need.
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            LOG.error("QRCodeImageHelper.generateQRCodeImage error: ", e);
            return "";
        }
    }
}
