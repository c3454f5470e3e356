/*
 * Stand-in for GPUImage's sharpen filter (see GPUImage.java in this folder): the same 3x3 sharpen,
 * computed on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter {

    private final float sharpness;

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    /**
     * Each colour channel becomes centre * (1 + 4s) - s * (left + right + up + down), clamped to
     * 0..255, with edge pixels repeating the border. Alpha stays as it was.
     */
    int[] apply(int[] pixels, int width, int height) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int centre = pixels[y * width + x];
                int left = pixels[y * width + Math.max(x - 1, 0)];
                int right = pixels[y * width + Math.min(x + 1, width - 1)];
                int up = pixels[Math.max(y - 1, 0) * width + x];
                int down = pixels[Math.min(y + 1, height - 1) * width + x];
                int result = centre & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    float value = (centre >> shift & 0xFF) * (1 + 4 * sharpness)
                            - sharpness * ((left >> shift & 0xFF) + (right >> shift & 0xFF)
                            + (up >> shift & 0xFF) + (down >> shift & 0xFF));
                    result |= Math.max(0, Math.min(255, Math.round(value))) << shift;
                }
                out[y * width + x] = result;
            }
        }
        return out;
    }
}
