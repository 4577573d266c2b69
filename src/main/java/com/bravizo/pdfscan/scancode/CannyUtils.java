/*
 * Estimates low and high Canny thresholds from a grayscale image's gradient strength.
 * FindAdaptiveThreshold takes the x and y Sobel derivatives into 16-bit signed images and passes
 * them to the private helper. The helper sums their absolute values per pixel and builds a
 * histogram of those sums. It sets the low threshold at the bin where the cumulative count first
 * exceeds Ratio of all pixels, and the high threshold at 2.5 times that, capped at 255. Results
 * are kept in static fields shared by every instance and are read back through the two getters
 * after a call.
 */
package com.bravizo.pdfscan.scancode;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CannyUtils {
    private static double lowThreshold;
    private static double highThreshold;

    public double getLowThreshold()
    {
        return lowThreshold;
    }

    public double getHighThreshold()
    {
        return highThreshold;
    }

    /// / 计算 Canny 边缘检测的自适应阈值
    ///
    /// / <param name="InputImage">输入图像，灰度图像</param>
    /// / <param name="SobelSize">Sobel 算子大小</param>
    /// / <param name="Ratio">阈值比率，0~1之间</param>
    public void FindAdaptiveThreshold(Mat InputImage, int SobelSize, double Ratio)
    {
        Mat InputGradientX = new Mat(InputImage.rows(), InputImage.cols(), CvType.CV_16SC1);
        Mat InputGradientY = new Mat(InputImage.rows(), InputImage.cols(), CvType.CV_16SC1);
        Imgproc.Sobel(
                InputImage,
                InputGradientX,
                CvType.CV_16S,
                1,
                0,
                SobelSize,
                1.0,
                0.0,
                Core.BORDER_DEFAULT);
        Imgproc.Sobel(
                InputImage,
                InputGradientY,
                CvType.CV_16S,
                0,
                1,
                SobelSize,
                1.0,
                0.0,
                Core.BORDER_DEFAULT);
        _FindApdaptiveThreshold(InputGradientX, InputGradientY, Ratio);
        InputGradientX.release();
        InputGradientY.release();
    }

    private static void _FindApdaptiveThreshold(Mat InputGradientX, Mat InputGradientY, double Ratio)
    {
        // 1- 合并 x、y 方向 Sobel 算子获取边缘情况
        Size size = InputGradientX.size();
        // Each pixel receives |dx|+|dy|, an L1 gradient magnitude, and DataMax tracks the largest
        // value to set the histogram range.
        Mat InputEdge = Mat.zeros(size, CvType.CV_32FC1);

        double DataMax = 0;
        double TempSum = 0;
        for (int j = 0; j < size.height; ++j) {
            for (int i = 0; i < size.width; ++i) {
                double tmpDx = Math.abs(InputGradientX.get(j, i)[0]);
                double tmpDY = Math.abs(InputGradientY.get(j, i)[0]);
                TempSum = tmpDx + tmpDY;
                InputEdge.put(j, i, TempSum);
                if (DataMax < TempSum) {
                    DataMax = TempSum;
                }
            }
        }
// 2- 计算 HIST 列图信息
        if (0 == DataMax) {
            // A flat image has no gradient, so both thresholds become zero and the histogram step
            // is skipped.
            lowThreshold = 0;
            highThreshold = 0;
            InputEdge.release();
            return;
        }

        int size_num = 256;
        // The bin count is capped at DataMax so that each bin spans at least one unit; for
        // example, DataMax 100 gives 100 bins over the range 0 to 100.
        if (size_num > (int)DataMax) {
            size_num = (int)DataMax;
        }
        MatOfInt histSize = new MatOfInt(size_num);
        MatOfFloat ranges = new MatOfFloat(
                0f,
                (float)DataMax );
// histogram of channel 0 only
        MatOfInt channels = new MatOfInt(0);

        Mat hist = new Mat();

        List<Mat> vmat = new ArrayList<>();
        vmat.add(InputEdge);

        Imgproc.calcHist(
                vmat.subList(0, 1),
                channels,
                new Mat(),
                hist,
                histSize,
                ranges,
                false
        );
        InputEdge.release();

// 3- 计算低、高阈值
        double pixNumber = size.height * size.width;
        // This is the number of pixels that should fall below the low threshold; for example,
        // Ratio 0.7 on a 100x100 image gives 7000.
        double uptargetPix = pixNumber * Ratio;
        double TempCumHist = 0;
        int nrows = hist.rows();
        int i = 0;
        for (i = 0; i < nrows; ++i) {
            TempCumHist += hist.get(i, 0)[0];
            if (TempCumHist > uptargetPix) {
                break;
            }
        }

        // This is the upper edge of the stopping bin; with 256 bins and DataMax 512, stopping at
        // bin 9 gives (9+1)*512/256 = 20, so the high threshold becomes 50.
        lowThreshold = (i + 1) * DataMax / size_num;

        if (0 == lowThreshold) {
            highThreshold = 0;
        }
        else
        {
            highThreshold = lowThreshold * 2.5;
            // clamp
            if (highThreshold > 255)
            {
                highThreshold = 255;
            }
        }

    }

    public void Utils() {}
}
