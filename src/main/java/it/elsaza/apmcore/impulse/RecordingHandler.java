/*
 * Runs a sequence of recordings at one microphone position after another. Each AudioRecording it
 * starts reports back through updateStatus. A valid recording becomes integrated decay curves, one
 * broadband and one per filter band, stored in the ResultsInAPosition at index usefulPosition of
 * results. The owning activity calls anotherRecording for more recordings at a position, then
 * changePosition and restart to open the next one, and finally one of the two prepare methods
 * before the results page. Only one AudioRecording is held at a time, and starting a new one
 * replaces the reference.
 */
package it.elsaza.apmcore.impulse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.activities.RecordingActivity;
import it.elsaza.apmcore.common.engine.Filter;
import it.elsaza.apmcore.common.engine.IntegratedDecayCurve;
import it.elsaza.apmcore.common.engine.Results;
import it.elsaza.apmcore.common.engine.ResultsInAPosition;
import it.elsaza.apmcore.common.utils.MyApplication;

public class RecordingHandler {



    Context context; //questo campo contiene il contesto dell'applicazione, passato all'istante di creazione dell'oggetto

    private AudioRecording audioRecording; //Riferimento all'oggetto che gestisce le registrazioni
    private Filter filter; //Riferimento all'oggetto responsabile del filtraggio dei segnali
    private SharedPreferences settings;
    private Results results; //Oggetto ch eincapsula i risultati finali della misurazione
    private boolean firstTimeMean; //Variabile booleana per determinare se si sta per effettuare il calcolo delle medie per la prima volta
    private int counter, usefulPosition, position; //Campi che tengono traccia rispettivamente: della registrazione attuale, del numero della posizione utile del microfono, e della posizione attuale del microfono
    private MyApplication app; //Riferimento all'applicazione principale
    private RecordingActivity obs; //Riferimento all'osservatore che é la RecordingActivity

    /**
     * Milliseconds anotherRecording waits between preparing the next capture and starting it.
     */
    private final int LONG_DELAY = 1500; //Campo contenente una costante utilizzata per definire lunghi ritardi



    public RecordingHandler(Context context, RecordingActivity recordingActivity) { //Costruttore della classe
        this.results = new Results();
        // results begins with one slot built from null; the first valid recording at the position
        // replaces it, see firstTimeMean in updateStatus.
        this.results.getRes().add(new ResultsInAPosition(null));

        this.app = (MyApplication) MyApplication.getContext();
        this.app.addToLog(MyApplication.getContext().getResources().getText(R.string.rec_pos)+"1");

        this.obs = recordingActivity;
        this.context = context;
        this.firstTimeMean = true;
        this.counter = 1;
        this.position = 0;
        this.usefulPosition = 0;
        //Prima registrazione:
        try {
            audioRecording = new AudioRecording(this.context);
            audioRecording.addObserver(this);
            // prepare must precede start; an exception from either is only logged, and the handler
            // is then left without a running capture.
            audioRecording.prepare();
            audioRecording.start();
        } catch (Exception e) {
            Log.e(AudioRecording.class.getName(), "Exception in RecordingHandler.onCreate()");
        }

        filter = new Filter();
        settings = this.context.getSharedPreferences(
                "T60PrefsFile", Context.MODE_PRIVATE);
        // A stored 0, or no stored value, selects one-octave bands; any other value selects
        // one-third-octave bands.
        if (settings.getInt("FILTERING_BANDS_SETTINGS", 0)
                == 0)
            filter.setfilteringType(Filter.FilteringType.ONE_OCTAVE);
        else filter.setfilteringType(Filter.FilteringType.ONE_THIRD_OCTAVE);
        app.storeCenterFrequencies(filter.getCenterFrequencyToGiveToHandler());
    }

    public Results getResults() {
        return results;
    }

    /**
     * Lowers the number shown in status messages, so the next anotherRecording reuses it: counter
     * 3 becomes 2, then 3 again.
     */
    public void decrementCounter() {
        this.counter--;
    }

    public int getPosition() {
        // The index is 0-based, so the first position is reported as 1.
        return usefulPosition+1;
    }

    public int getCounter() {
        return counter;
    }

    public void anotherRecording() {
        audioRecording = new AudioRecording(context);
        audioRecording.addObserver(this);
        audioRecording.prepare();

        // counter is raised before the delayed start, so every status message about this capture
        // already carries its number.
        counter++;

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the capture then starts there 1500 ms later.
        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    audioRecording.start();
                } catch (Exception e) {
                    Log.e(AudioRecording.class.getName(), "Exception in RecordingHandler.anotherRecording()");
                }
            }
        };
        handler.postDelayed(runnable, LONG_DELAY);
    }

    public void onActivityPause() {
        killRec();

        try {
            audioRecording = null;
        }
        catch (Exception ex) {}
    }

    public void onActivityStop() {
        audioRecording.stop();
    }

    public void updateStatus(AudioRecording.ExtraState status) {
        if (status == AudioRecording.ExtraState.NOT_TRIGGERED)
        {
            // NOT_TRIGGERED is not passed on for the very first recording of the first position
            // (counter 1, position 0), but is passed on from the second recording or after any
            // position change.
            if (counter > 1 || position > 0)
                this.obs.updateStatus(status, 0, null);
        }
        else if (status == AudioRecording.ExtraState.TRIGGERED) {
            this.obs.updateStatus(status, 0, null);

        }
        else if (status == AudioRecording.ExtraState.TIMER_STOP_USEFUL_REC) {
            String toastmsg = ""+MyApplication.getContext().getResources().getText(R.string.rec_no)+counter+
                    MyApplication.getContext().getResources().getText(R.string.rec_valid);
            this.obs.updateStatus(status,0, toastmsg);
            app.addToLog(toastmsg);
            // Only the first valid recording since the constructor or restart replaces the slot
            // with one sized for the filter's center frequencies, so later recordings at the
            // position add to that same slot.
            if (firstTimeMean) {
                this.firstTimeMean = false;
                Float[] centerFrequency = filter.getCenterFrequencyToGiveToHandler();
                results.getRes().set(usefulPosition, new ResultsInAPosition(centerFrequency));
            }

            IntegratedDecayCurve idc = new IntegratedDecayCurve(audioRecording);
            // Index 0 holds the broadband curve from the unfiltered capture.
            String broadLog = results.getRes().get(usefulPosition).addResult(idc,0);
            app.addToLog(broadLog);

            // Band i is stored at index i+1, so with 10 center frequencies each valid recording
            // adds 11 results.
            for(int i = 0; i < filter.getCenterFrequencyToGiveToHandler().length; i++) {
                AudioRecording sa = filter.filter(audioRecording, i);
                IntegratedDecayCurve idcBand = new IntegratedDecayCurve (sa);
                String bandLog = results.getRes().get(usefulPosition).addResult(idcBand,i+1);
                app.addToLog(bandLog);

            }
            results.getRes().get(usefulPosition).incrementTotalNumberOfHandclaps();
            // A valid recording notifies the observer twice: first with the message, then with
            // null once all curves are stored.
            this.obs.updateStatus(status,0, null);
        }
        else if (status == AudioRecording.ExtraState.AGC_DETECTED) {
            String toastmsg = ""+MyApplication.getContext().getResources().getText(R.string.rec_no)+counter +
                    MyApplication.getContext().getResources().getText(R.string.rec_agc);
            // Only this status passes a nonzero code, the AGC type the capture detected.
            this.obs.updateStatus(status, audioRecording.getAGCTypeDetected(), toastmsg);
            app.addToLog(toastmsg);

        }
        else if (status == AudioRecording.ExtraState.CLIPPED) {
            String toastmsg = ""+MyApplication.getContext().getResources().getText(R.string.rec_no)+counter+
                    MyApplication.getContext().getResources().getText(R.string.rec_clip);
            this.obs.updateStatus(status, 0, toastmsg);
            app.addToLog(toastmsg);

        }
        else if (status == AudioRecording.ExtraState.TIMER_STOP_INVALID_REC) {
            String toastmsg = ""+MyApplication.getContext().getResources().getText(R.string.rec_no)+counter+
                    MyApplication.getContext().getResources().getText(R.string.rec_power);
            this.obs.updateStatus(status, 0, toastmsg);
            app.addToLog(toastmsg);

        }
    }

    public void addObserver(RecordingActivity recordingActivity) {
        this.obs = recordingActivity;
    }

    public void removeObserver(RecordingActivity recordingActivity) {
        // Clears the observer whatever argument is given.
        this.obs = null;
    }


    public void changePosition() {
        killRec();
        try {
            audioRecording = null;
        }
        catch (Exception ex) {  }

        // A valid slot is kept and the index moves on, and reaching index 3 means three valid
        // positions, so the results page is forced. An invalid slot is removed and the index
        // stays, so the slot restart appends next takes the same index.
        if (results.getRes().get(usefulPosition).isValid()) {
            usefulPosition++;
            if (usefulPosition > 2)
                this.obs.forceGoToResultsPage();
            else {
                app.addToLog(" ");
                app.addToLog(""+MyApplication.getContext().getResources().getText(R.string.rec_pos)+ String.valueOf(this.getPosition()));
                this.obs.showCPToast();
            }
        }
        else {
            results.getRes().remove(usefulPosition);
            this.obs.showCPToast();
        }
        // position counts every change, whether the slot was kept or discarded.
        position++;
    }

    public void restart() {
        // Expects changePosition to have run first, so usefulPosition already equals the list size
        // and the new slot lands at that index.
        this.results.getRes().add(new ResultsInAPosition(null));
        this.firstTimeMean = true;
        this.counter = 1;
        //Prima registrazione:
        try {
            audioRecording = new AudioRecording(this.context);
            audioRecording.addObserver(this);
            audioRecording.prepare();
            audioRecording.start();
        } catch (Exception e) {
            Log.e(AudioRecording.class.getName(), "Exception in RecordingHandler.onCreate()");
        }
    }

    public boolean prepareForResultsPage() {
        killRec();
        try {
            audioRecording = null;
        }
        catch (Exception ex) {  }

        // If changePosition already moved past the last slot without a restart, the index is
        // clamped back to that slot.
        if (usefulPosition >= results.getRes().size())
            usefulPosition = results.getRes().size()-1;
        // Afterwards usefulPosition equals the number of valid slots. For example, slots 0 and 1
        // valid gives 2, which averages and returns true; one valid slot returns true without
        // averaging; none returns false.
        if (results.getRes().get(usefulPosition).isValid())
            usefulPosition++;
        else {
            position++;
            results.getRes().remove(usefulPosition);
        }
        if (usefulPosition > 0) {
            if (usefulPosition > 1)
                results.obtainSpatialAveraging();
            return true;
        }
        else
            return false;
    }

    public boolean prepareForResultsPageWhenForcedMaxPositionReached() {
        killRec();
        try {
            audioRecording = null;
        }
        catch (Exception ex) {  }

        // Reached after changePosition has counted three valid positions, so averaging runs
        // without further checks.
        results.obtainSpatialAveraging();
        return true;
    }

    public void killRec() {
        try {
            // Any exception, including the one when audioRecording is already null, is printed and
            // ignored, so callers can run this in any state before clearing the reference.
            audioRecording.kill();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
