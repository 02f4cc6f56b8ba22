/*
 * Converts a packed-int RGB BufferedImage into a YV12 byte array: a full-size Y plane, then a
 * quarter-size V plane, then a quarter-size U plane. ConvertToYV12 walks the image in 2×2 pixel
 * blocks. It calls getY once per pixel and getV/getU once on each block's averaged colour. The
 * three helpers use integer coefficients scaled by 1024, so a right shift by 10 stands in for
 * division.
 */
package solvetro.encode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * YV12格式转换器
 */
public class YV12Converter {

    /**
     * RGB转换为Y
     */
    public static int getY(int R, int G, int B) {
        // Example: white (255,255,255) gives 879×255=224145, which shifts down to 218, plus 16
        // makes 234.
        return ((263 * R + 516 * G + 100 * B) >>> 10) + 16;
    }

    /**
     * RGB转换为U
     */
    public static int getU(int R, int G, int B) {
        // 131072 is 128×1024, so after the shift a neutral grey such as (128,128,128) lands on
        // 128.
        return (-151 * R - 298 * G + 449 * B + 131072) >>> 10;
    }

    /**
     * RGB转换为V
     */
    public static int getV(int R, int G, int B) {
        return (449 * R - 377 * G - 72 * B + 131072) >>> 10;
    }

    /**
     * 将RGB类型的图片转换为YV12格式
     */
    public static byte[] ConvertToYV12(BufferedImage bufferedImage) {
        if (bufferedImage == null) {
            return null;
        }
        // Only rasters backed by int arrays pass this cast; other image types throw
        // ClassCastException.
        DataBufferInt dataBufferint = (DataBufferInt) bufferedImage.getRaster().getDataBuffer();
        //RGB数据,一个整型中的4个字节按ARGB顺序排列
        int[] rgb = dataBufferint.getData();
        int rgbIndex = 0;
        //宽
        int width = bufferedImage.getWidth();
        //高
        int height = bufferedImage.getHeight();
        //转换成YV12后的数据
        byte[] yv12_data = new byte[(int) (width * height * 1.5)];
        //Y的起始位置
        int Y_startPos = 0;
        //V的起始位置
        int V_startPos = width * height;
        //U的起始位置
        int U_startPos = V_startPos + width * height / 4;
        int x, y;
        // Each outer pass covers two image rows, and each inner pass covers one 2×2 block that
        // shares a single V and U byte.
        for (y = 0; y < height >>> 1; y++) {
            for (x = 0; x < width >>> 1; x++) {
                //读取4个点的颜色值(每4个点对应一个UV分量)
                int RGB00 = rgb[rgbIndex];
                int RGB01 = rgb[rgbIndex + 1];
                int RGB10 = rgb[rgbIndex + width];
                int RGB11 = rgb[rgbIndex + width + 1];
                //拆分出4个点的R分量
                int R0 = ((RGB00 & 0x00FF0000) >>> 16);
                int R1 = ((RGB01 & 0x00FF0000) >>> 16);
                int R2 = ((RGB10 & 0x00FF0000) >>> 16);
                int R3 = ((RGB11 & 0x00FF0000) >>> 16);
                //拆分出4个点的G分量
                int G0 = ((RGB00 & 0x0000FF00) >>> 8);
                int G1 = ((RGB01 & 0x0000FF00) >>> 8);
                int G2 = ((RGB10 & 0x0000FF00) >>> 8);
                int G3 = ((RGB11 & 0x0000FF00) >>> 8);
                //拆分出4个点的B分量
                int B0 = (RGB00 & 0x000000FF);
                int B1 = (RGB01 & 0x000000FF);
                int B2 = (RGB10 & 0x000000FF);
                int B3 = (RGB11 & 0x000000FF);
                //Y分量
                yv12_data[Y_startPos] = (byte) getY(R0, G0, B0);
                yv12_data[Y_startPos + 1] = (byte) getY(R1, G1, B1);
                yv12_data[Y_startPos + width] = (byte) getY(R2, G2, B2);
                yv12_data[Y_startPos + width + 1] = (byte) getY(R3, G3, B3);
                //UV分量,共用一套R,G,B
                R0 = ((R0 + R1 + R2 + R3) >>> 2);
                G0 = ((G0 + G1 + G2 + G3) >>> 2);
                B0 = ((B0 + B1 + B2 + B3) >>> 2);
                // V分量
                yv12_data[V_startPos] = (byte) getV(R0, G0, B0);
                // U分量
                yv12_data[U_startPos] = (byte) getU(R0, G0, B0);

                rgbIndex = rgbIndex + 2;
                Y_startPos = Y_startPos + 2;
                U_startPos = U_startPos + 1;
                V_startPos = V_startPos + 1;
            }
            // The inner loop left both indices at the start of the block's second row, so skipping
            // one more width jumps to the next row pair.
            Y_startPos = Y_startPos + width;
            rgbIndex = rgbIndex + width;
        }
        return yv12_data;
    }
}
