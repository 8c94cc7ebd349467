package org.schabi.newpipe.extractor.stream;

public enum StreamType { VIDEO_STREAM, LIVE_STREAM, AUDIO_LIVE_STREAM }
