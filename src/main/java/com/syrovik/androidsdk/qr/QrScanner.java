/*
 * Decodes camera frames with ZXing on an RxJava pipeline. decode pushes each frame into a
 * PublishSubject, and on a computation thread each frame becomes a luminance bitmap. That bitmap
 * goes to one shared MultiFormatReader limited to product, industrial, QR and Data Matrix formats,
 * and each decoded text goes to whichever callback is set at that moment.
 */
package com.syrovik.androidsdk.qr;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class QrScanner implements IQrScanner {

    private IQrScanner.Callback callback;
    private final MultiFormatReader reader = new MultiFormatReader();
    private PublishSubject<FrameData> subject;

    /**
     * The Disposable returned by subscribe is not kept, which is why the lint warning about an
     * unused result is suppressed.
     */
    @SuppressLint("CheckResult")
    public QrScanner() {
        Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        formats.addAll(DecodeFormats.PRODUCT_FORMATS);
        formats.addAll(DecodeFormats.INDUSTRIAL_FORMATS);
        formats.addAll(DecodeFormats.QR_CODE_FORMATS);
        formats.addAll(DecodeFormats.DATA_MATRIX_FORMATS);
        Map<DecodeHintType, Collection<BarcodeFormat>> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // POSSIBLE_FORMATS restricts the reader to this union of formats, so other formats are not
        // tried on each frame.
        reader.setHints(hints);

        subject = PublishSubject.create();

        // Frames that fail to decode raise an error; retry() keeps the stream alive for the next frame.
        subject.observeOn(Schedulers.computation())
               .flatMap(frameData -> {
                   BinaryBitmap source = new BinaryBitmap(new HybridBinarizer(
                       toLuminanceSource(frameData.data, frameData.width, frameData.height)));

                   return Observable.fromCallable(() -> {
                       // reset clears state left by the previous frame before decoding with the
                       // hints set in the constructor. observeOn hands frames over one at a time,
                       // so the shared reader works on one frame at once.
                       reader.reset();
                       return reader.decodeWithState(source).toString();
                   });
               })
               .retry()
               .subscribe(result -> {
                   // The field is read once into a local, so a setCallback(null) between the check
                   // and the call cannot lead to a call on null.
                   IQrScanner.Callback current = callback;
                   if (current != null) {
                       current.onDecoded(result);
                   }});
    }

    @Override
    public void decode(byte[] data, int width, int height) {
        subject.onNext(new FrameData(data, width, height));
    }

    @Override
    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
    }

    private PlanarYUVLuminanceSource toLuminanceSource(byte[] data, int width, int height) {
        // Uses the whole width-by-height frame with no crop and no mirroring, so data must begin
        // with width*height luminance bytes, as the Y plane of an NV21 preview does.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    private static class FrameData {
        /**
         * The array is stored as given and not copied, so refilling the buffer before decoding
         * changes the queued frame.
         */
        byte[] data;
        int width;
        int height;

        public FrameData(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

}
