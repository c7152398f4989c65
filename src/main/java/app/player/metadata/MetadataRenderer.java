/*
 * Renders a timed metadata track for ExoPlayer. Each render call pulls samples from the stream,
 * decodes them with a decoder built for the current stream format and flattens any wrapped
 * entries, then holds the result as the single pending item until the playback position reaches
 * its timestamp. Due metadata goes to the output listener directly or, when an output looper was
 * given, through a Handler message on that looper. Reading pauses while an item is pending, so at
 * most one decoded sample waits at a time, and the input and output end flags together drive
 * isEnded.
 */
package app.player.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataDecoder;
import com.google.android.exoplayer2.metadata.MetadataDecoderFactory;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {

    /**
     * Reused for every sample read and refilled with wrapped payloads during unwrapping, which
     * happens after the outer sample has been decoded.
     */
    private final MetadataInputBuffer buffer;
    private final MetadataDecoderFactory decoderFactory;
    private final MetadataOutput output;
    /**
     * Null when no output looper was supplied, so delivery then happens on the thread calling
     * render.
     */
    private final Handler outputHandler;

    private boolean inputStreamEnded;

    /**
     * Created in onStreamChanged and cleared in onDisabled; readSourceSample needs it non-null to
     * decode.
     */
    private MetadataDecoder decoder;
    /**
     * Taken from the latest format read and copied onto each sample buffer before decoding.
     */
    private long subsampleOffsetUs;

    private boolean outputStreamEnded;
    private Metadata pendingMetadata;
    /**
     * Holds C.TIME_UNSET whenever pendingMetadata is null.
     */
    private long pendingMetadataTimeUs;

    public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
        this(output, outputLooper, MetadataDecoderFactory.DEFAULT);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // dispatchMetadata posts only message code 0; any other code throws.
        if (msg.what == 0) {
            emitMetadata((Metadata) msg.obj);
            return true;
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean isEnded() {
        return outputStreamEnded;
    }

    @Override
    public boolean isReady() {
        // Metadata never holds up playback, so the renderer reports ready in every state.
        return true;
    }

    @Override
    public int supportsFormat(Format format) {
        // Formats the factory can decode are handled only when unencrypted; encrypted ones report
        // a DRM failure and all others an unsupported type.
        if (decoderFactory.supportsFormat(format)) {
            return RendererCapabilities.create(format.cryptoType == C.CRYPTO_TYPE_NONE ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM);
        }
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        boolean working = true;
        // Each pass reads at most one sample, and only when nothing is pending, then delivers the
        // pending item if due; the loop ends once a pass delivers nothing. Example: at position
        // 5.0 s with samples at 4.9 s and 5.2 s, the first pass reads and delivers 4.9 s, the
        // second reads 5.2 s but holds it, which ends the call.
        while (working) {
            readSourceSample();
            working = maybeOutputPending(positionUs);
        }
    }

    @Override
    protected void onDisabled() {
        pendingMetadata = null;
        pendingMetadataTimeUs = C.TIME_UNSET;
        // Dropping the decoder means onStreamChanged must run again before samples can be decoded.
        decoder = null;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // After a seek the held item belongs to the old position, so it is discarded and both end
        // flags cleared to let reading resume; the decoder is kept.
        pendingMetadata = null;
        pendingMetadataTimeUs = C.TIME_UNSET;
        inputStreamEnded = false;
        outputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs, long startPositionUs) {
        // Only the first format of the stream selects the decoder.
        decoder = decoderFactory.createDecoder(formats[0]);
    }

    // Entries that wrap metadata in another supported format are decoded recursively.
    private void decodeWrappedMetadata(Metadata metadata, List<Metadata.Entry> decodedEntries) {
        for (int i = 0; i < metadata.length(); i++) {
            Format wrappedMetadataFormat = metadata.get(i).getWrappedMetadataFormat();
            // Entries with no wrapped format, or with one the factory cannot decode, are kept
            // unchanged.
            if (wrappedMetadataFormat == null || !decoderFactory.supportsFormat(wrappedMetadataFormat)) {
                decodedEntries.add(metadata.get(i));
            } else {
                // Example: an outer sample with one plain entry and one wrapped entry that decodes
                // to two entries yields three entries in order; a wrapped payload that decodes to
                // null adds nothing.
                MetadataDecoder wrappedMetadataDecoder = decoderFactory.createDecoder(wrappedMetadataFormat);
                byte[] wrappedMetadataBytes = Assertions.checkNotNull(metadata.get(i).getWrappedMetadataBytes());
                buffer.clear();
                buffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
                Util.castNonNull(buffer.data).put(wrappedMetadataBytes);
                buffer.flip();
                Metadata inMetadata = wrappedMetadataDecoder.decode(buffer);
                if (inMetadata != null) {
                    decodeWrappedMetadata(inMetadata, decodedEntries);
                }
            }
        }
    }

    private void dispatchMetadata(Metadata metadata) {
        if (outputHandler != null) {
            outputHandler.obtainMessage(0, metadata).sendToTarget();
        } else {
            emitMetadata(metadata);
        }
    }

    private void emitMetadata(Metadata metadata) {
        output.onMetadata(metadata);
    }

    private boolean maybeOutputPending(long outputTime) {
        boolean didOutput;
        // A pending item is due once its time is at or before the given position; a later one
        // stays held for a later render call.
        if (pendingMetadata == null || pendingMetadataTimeUs > outputTime) {
            didOutput = false;
        } else {
            dispatchMetadata(pendingMetadata);
            pendingMetadata = null;
            pendingMetadataTimeUs = C.TIME_UNSET;
            didOutput = true;
        }
        // End is reported only after the end-of-stream sample was read and nothing is left to
        // deliver.
        if (inputStreamEnded && pendingMetadata == null) {
            outputStreamEnded = true;
        }
        return didOutput;
    }

    private void readSourceSample() {
        // No new sample is read while one is pending, which keeps delivery in stream order.
        if (!inputStreamEnded && pendingMetadata == null) {
            buffer.clear();
            FormatHolder formatHolder = getFormatHolder();
            int result = readSource(formatHolder, buffer, 0);
            if (result == C.RESULT_BUFFER_READ) {
                // The end-of-stream buffer carries no data, so it only sets the flag.
                if (buffer.isEndOfStream()) {
                    inputStreamEnded = true;
                    return;
                }
                buffer.subsampleOffsetUs = subsampleOffsetUs;
                buffer.flip();
                Metadata metadata = Util.castNonNull(decoder).decode(buffer);
                if (metadata != null) {
                    List<Metadata.Entry> decodedEntries = new ArrayList<>(metadata.length());
                    decodeWrappedMetadata(metadata, decodedEntries);
                    // A sample whose entries all unwrap to nothing leaves no pending item.
                    if (!decodedEntries.isEmpty()) {
                        pendingMetadata = new Metadata(decodedEntries);
                        pendingMetadataTimeUs = buffer.timeUs;
                    }
                }
            } else if (result == C.RESULT_FORMAT_READ) {
                // A format read carries no sample; it only updates the offset applied to later
                // samples.
                subsampleOffsetUs = Assertions.checkNotNull(formatHolder.format).subsampleOffsetUs;
            }
        }
    }

    public MetadataRenderer(MetadataOutput output, Looper outputLooper, MetadataDecoderFactory decoderFactory) {
        super(C.TRACK_TYPE_METADATA);
        this.output = Assertions.checkNotNull(output);
        this.outputHandler = outputLooper == null ? null : Util.createHandler(outputLooper, this);
        this.decoderFactory = Assertions.checkNotNull(decoderFactory);
        this.buffer = new MetadataInputBuffer();
        // Starts with no pending item.
        pendingMetadataTimeUs = C.TIME_UNSET;
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }
}
