/*
 * Plays the video passed in by PublishFragment and lets the user move a seek bar to choose where
 * the cut starts; on save, the clipped mp4 is written into the cache dir on a worker thread. Once
 * VideoView is prepared, the seek bar's range becomes the video length in ms, and its progress is
 * the start handed to trim. trim rebuilds the file with mp4parser: it moves the start to a key
 * frame through syncTimeBefore, then clips every track by sample index between that start and the
 * start plus the maximum length. On success the new path returns to the caller, and cancel returns
 * RESULT_CANCELED.
 */
package cl.melnevex.acelera;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Cuts the video chosen in PublishFragment. The user picks where the cut starts, and at most
 * VIDEO_TOTAL_DURATION ms from there are saved to a new file, whose path goes back in the "result"
 * extra.
 */
public class TrimmerActivity extends AppCompatActivity {

    VideoView videoView;
    SeekBar seekBarStart;
    TextView textViewStart;
    Button buttonSave;
    Button buttonCancel;

    String videoPath;
    /**
     * Longest cut in ms; Integer.MAX_VALUE means no limit.
     */
    int maxDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        videoPath = getIntent().getStringExtra(PublishFragment.EXTRA_VIDEO_PATH);
        // Without the extra the video is kept from the chosen start to its end.
        maxDuration = getIntent().getIntExtra(PublishFragment.VIDEO_TOTAL_DURATION, Integer.MAX_VALUE);

        videoView = (VideoView) findViewById(R.id.videoView);
        seekBarStart = (SeekBar) findViewById(R.id.seekBarStart);
        textViewStart = (TextView) findViewById(R.id.textViewStart);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);

        // The start can be chosen once the video is loaded and its length in ms is known.
        seekBarStart.setMax(0);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // getDuration is in ms, so the seek bar's progress is in ms too.
                seekBarStart.setMax(mp.getDuration());
                videoView.start();
            }
        });
        videoView.setVideoPath(videoPath);

        seekBarStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showStart(progress);
                // Only a drag by the user seeks the video; changes made by code, such as setMax,
                // just update the label.
                if (fromUser)
                    videoView.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        showStart(0);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showStart(int ms) {
        // e.g. 125500 ms shows "Inicio: 2:05".
        String text = String.format(Locale.getDefault(), "Inicio: %d:%02d", ms / 60000, ms / 1000 % 60);
        if (maxDuration != Integer.MAX_VALUE)
            text += String.format(Locale.getDefault(), " (se guardan hasta %d segundos)", maxDuration / 1000);
        textViewStart.setText(text);
    }

    /**
     * Cuts in a background thread into the cache dir; the button stays disabled meanwhile.
     */
    private void save() {
        buttonSave.setEnabled(false);
        videoView.pause();
        // Read here on the UI thread, before the worker starts, since views belong to the UI
        // thread.
        final long start = seekBarStart.getProgress();
        // The current time in ms gives each cut its own file name.
        final File output = new File(getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With maxDuration at Integer.MAX_VALUE the end lies far past any real video,
                    // so every sample from the start on is kept.
                    trim(videoPath, output.getPath(), start, maxDuration);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, new Intent().putExtra("result", output.getPath()));
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // Any exception from trim re-enables the button so the user can try again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TrimmerActivity.this, "No se pudo cortar el video", Toast.LENGTH_LONG).show();
                            buttonSave.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes to destination at most maxMs of the mp4 at source, from startMs on. The start moves
     * back to the key frame at or before startMs, so the cut video begins with a full picture.
     */
    static void trim(String source, String destination, long startMs, long maxMs) throws IOException {
        Movie movie = MovieCreator.build(source);
        List<Track> tracks = movie.getTracks();
        // The tracks are taken out and the movie emptied, so only the clipped tracks are added
        // back.
        movie.setTracks(new ArrayList<Track>());

        double start = startMs / 1000.0;
        // Only tracks that list sync samples move the start; each move goes to a time at or before
        // the current start, e.g. a start of 7.2 s with a key frame at 6.0 s becomes 6.0.
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0)
                start = syncTimeBefore(track, start);
        }
        // The end is measured from the moved start, e.g. 6.0 s and maxMs 15000 give 21.0 s, so the
        // window shifts earlier instead of growing.
        double end = start + maxMs / 1000.0;

        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            // first defaults to the sample count, so the clip is empty when no sample starts at or
            // after start.
            int first = durations.length;
            int last = 0;
            double time = 0;
            for (int i = 0; i < durations.length; i++) {
                // first becomes the first sample whose start time is at or after start.
                if (first == durations.length && time >= start)
                    first = i;
                // last is one past the last sample that begins before end, so a sample crossing
                // end is kept whole.
                if (time < end)
                    last = i + 1;
                // Durations are in timescale units, so dividing gives seconds, e.g. 3000 at a
                // timescale of 90000 is 1/30 s.
                time += durations[i] / timescale;
            }
            // Math.max keeps the range from being reversed when last is below first; the clip runs
            // from sample first up to, but not including, last.
            movie.addTrack(new ClippedTrack(track, first, Math.max(first, last)));
        }

        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(destination);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            // The file and the source tracks are closed even when building or writing throws.
            out.close();
            for (Track track : tracks)
                track.close();
        }
    }

    /**
     * The time in seconds of the last sync sample (key frame) of track at or before time.
     */
    private static double syncTimeBefore(Track track, double time) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        double sampleTime = 0;
        // Stays 0 when no key frame lies at or before time, so the cut then starts at the
        // beginning.
        double result = 0;
        // Stops once a sample starts after time; binarySearch needs syncSamples in ascending
        // order.
        for (int i = 0; i < durations.length && sampleTime <= time; i++) {
            // Sync sample numbers start at 1.
            if (Arrays.binarySearch(syncSamples, i + 1) >= 0)
                result = sampleTime;
            sampleTime += durations[i] / timescale;
        }
        return result;
    }
}
