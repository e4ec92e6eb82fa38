package it.elsaza.apmcore.common.engine;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Plain holder of the recording settings. The setters store any value unchecked, so an invalid
 * rate or format only fails where it is used.
 */
public class Parameters {

	private int duration;                               // Maximum sample duration in ms.
	private int triggerPCM;                             // The trigger threshold in PCM value.
	private int audioSource;                            // The audio source.
	private int sampleRate;                             // The sample frequency in Hz.
	private int channelConfig;                          // The channel configuration.
    private int audioFormat;                            // The format of audio data;
	private boolean saveWav;                            // true if the sampled wave file is saved.
    private boolean saveStats;                          // true if statistics are saved.
	private boolean enableFiltering;                    // true if the sampled wave file is filtered through the frequency bands.
    private boolean saveCutWav;                         // true if the cut wav file is saved

	/**
	 * With these defaults one mono 16-bit recording at 44100 Hz for 3000 ms holds 132300 samples,
	 * or 264600 bytes. saveStats is left at false by Java's default.
	 */
	public Parameters() {
        // Initialize parameters to default values.
        setDuration(3000);
        // With 16-bit samples the PCM range is -32768 to 32767, so 24000 is about 73% of full
        // scale.
        setTriggerPCM(24000);
        setAudioSource(MediaRecorder.AudioSource.MIC);
        setSampleRate(44100);
        setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
        setAudioFormat(AudioFormat.ENCODING_PCM_16BIT);
        setSaveWav(false);
        setSaveCutWav(false);
        setEnableFiltering(true);
    }

    public boolean isSaveWav() {
        return saveWav;
    }

    public void setSaveWav(boolean saveWav) {
        this.saveWav = saveWav;
    }

    public boolean isSaveCutWav() {
        return saveCutWav;
    }

    public void setSaveCutWav(boolean saveCutWav) {
        this.saveCutWav = saveCutWav;
    }

    public boolean isSaveStats() {
        return saveStats;
    }

    public void setSaveStats(boolean saveStats) {
        this.saveStats = saveStats;
    }

    public boolean isEnableFiltering() {
        return enableFiltering;
    }

    public void setEnableFiltering(boolean enableFiltering) {
        this.enableFiltering = enableFiltering;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTriggerPCM() {
        return triggerPCM;
    }

    public void setTriggerPCM(int triggerPCM) {
        this.triggerPCM = triggerPCM;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelConfig() { return channelConfig; }

    /**
     * Returns -1 for any configuration other than mono or stereo, so callers must check for it
     * before using the value as a channel count.
     */
    public int getNumberOfChannels() {
        if( getChannelConfig() == AudioFormat.CHANNEL_IN_MONO) return 1;
        else if( getChannelConfig() == AudioFormat.CHANNEL_IN_STEREO) return 2;
        else return -1;
    }

    /**
     * Returns -1 for any encoding other than 16-bit or 8-bit PCM, so a derived byte count such as
     * sampleRate * channels * bits / 8 would come out negative.
     */
    public int getBitsPerSample() {
        if( getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) return 16;
        else if( getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) return 8;
        else return -1;
    }

    public void setChannelConfig(int channelConfig) { this.channelConfig = channelConfig; }

    public int getAudioFormat() { return audioFormat; }

    public void setAudioFormat(int audioFormat) { this.audioFormat = audioFormat; }
}
