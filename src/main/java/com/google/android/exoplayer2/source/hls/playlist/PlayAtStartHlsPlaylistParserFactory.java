package com.google.android.exoplayer2.source.hls.playlist;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's playlist parser factory for playing a live programme from its beginning: every
 * playlist is parsed as if it carried #EXT-X-START:TIME-OFFSET=0, so the player starts at
 * position 0 of the window instead of at the live edge. Parsing is left to the default parser.
 */
public final class PlayAtStartHlsPlaylistParserFactory implements HlsPlaylistParserFactory {
    /** Header and start tag put before the playlist; the playlist's own #EXTM3U line is then ignored. */
    private static final byte[] START_AT_BEGINNING =
            "#EXTM3U\n#EXT-X-START:TIME-OFFSET=0\n".getBytes(StandardCharsets.UTF_8);

    /**
     * All parsing is done by the default factory's parsers; this class only changes the bytes they
     * read.
     */
    private final HlsPlaylistParserFactory defaultFactory = new DefaultHlsPlaylistParserFactory();

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return playAtStart(defaultFactory.createPlaylistParser());
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
        return playAtStart(defaultFactory.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist));
    }

    private static ParsingLoadable.Parser<HlsPlaylist> playAtStart(ParsingLoadable.Parser<HlsPlaylist> parser) {
        // SequenceInputStream reads the prefix to its end before the playlist, so the start tag
        // comes before every playlist line. A new ByteArrayInputStream is made for each parse
        // because a read stream is used up.
        return (uri, inputStream) -> parser.parse(uri,
                new SequenceInputStream(new ByteArrayInputStream(START_AT_BEGINNING), inputStream));
    }
}
