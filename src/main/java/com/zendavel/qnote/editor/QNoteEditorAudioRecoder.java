/*
 * Records a voice note from the microphone into an AMR file and hands it to the attachment
 * pipeline. doVoiceRecord first checks external storage and, if it is removed, releases audio
 * focus and shows an alert instead. Otherwise it prepares a MediaRecorder that writes into a
 * per-page folder, takes audio focus, and starts a chronometer and the recorder together. It then
 * shows a dialog whose confirm button stops the recording and passes it to
 * GetAttachFileMachine.getAttach with the handler and size given to the constructor. Cancel
 * discards the file, and the removed-storage, confirm, cancel and caught-error paths all release
 * audio focus.
 */
package com.zendavel.qnote.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.RelativeLayout;

import com.zendavel.qnote.media.AudioUtility;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class QNoteEditorAudioRecoder
{
    private Context m_context = null;
    private PageInfoData mPageInfo = null;
    /**
     * Reset to zero before each recording starts, so the displayed time begins at 00:00.
     */
    private long escapeTime = 0;
    private Handler m_attachHandler = null;
    /**
     * Passed unchanged to GetAttachFileMachine.getAttach along with the finished recording.
     */
    private int mImgSize = -1;

    public QNoteEditorAudioRecoder(Context context, PageInfoData info, Handler handler, int size)
    {
        m_context = context;
        mPageInfo = info;
        m_attachHandler = handler;
        mImgSize = size;
    }

    public void doVoiceRecord()
    {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
        {
            AudioUtility.releaseAudioFocus(m_context);

            AlertDialog.Builder removedAlert = new AlertDialog.Builder(m_context);
            removedAlert.setTitle(m_context.getResources().getString(R.string.no_sdcard_for_camera_title));
            removedAlert.setMessage(m_context.getResources().getString(R.string.no_sdcard_for_camera_message));
            removedAlert.setPositiveButton(m_context.getResources().getString(R.string.no_sdcard_for_camera_confirm), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            removedAlert.show();
            return;
        }

        // Declared outside the try so both catch blocks can release a recorder that was already
        // built when a later call failed; it stays null if the failure came earlier.
        MediaRecorder recorder = null;
        try
        {
            // Negative page IDs share a "temp" folder: ID 12 gives Qnotes/12/record under external
            // storage, while ID -1 gives Qnotes/temp/record.
            String pageID = mPageInfo.getPageID() < 0 ? "temp" : String.valueOf(mPageInfo.getPageID());
            File SDCard = Environment.getExternalStorageDirectory();
            File filePath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + pageID + "/" + "record");
            if(!filePath.exists())
            {
                filePath.mkdirs();
            }

            // The current time in milliseconds names the file, so recordings made in the same
            // folder at different instants get distinct names.
            final String outputFileName = String.valueOf(new Date().getTime());
            final File recordFile = new File(filePath, outputFileName + ".amr");
            final MediaRecorder mediaRecorder = new MediaRecorder();
            recorder = mediaRecorder;

            // MediaRecorder needs this order: source, output format, encoder and output file
            // before prepare, and prepare before start. An out-of-order call throws
            // IllegalStateException, which is caught below.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            mediaRecorder.prepare();

            AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
            LayoutInflater inflater = LayoutInflater.from(m_context);  
            RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_recoder, null, false);
            final Chronometer chronometer = (Chronometer) contentView.findViewById(R.id.record_time);

            AudioUtility.requestAudioFocus(m_context);

            // The base is set to now and stopped, then set again to now plus the zeroed offset
            // before start, so the clock counts from zero as the recorder starts.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.stop();
            escapeTime = 0;
            chronometer.setBase(SystemClock.elapsedRealtime()+escapeTime);  
            chronometer.start();
            mediaRecorder.start();

            dialog.setTitle(R.string.voice_record_title);
            dialog.setView(contentView);

            dialog.setPositiveButton(R.string.voice_record_confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    chronometer.stop();
                    try
                    {
                        // stop throws RuntimeException when no valid audio has been captured, as
                        // with a very short recording. The recorder is then released, the partial
                        // file is deleted and nothing is attached.
                        mediaRecorder.stop();
                    }
                    catch(RuntimeException e)
                    {
                        e.printStackTrace();
                        mediaRecorder.release();
                        if(recordFile.exists())
                        {
                            recordFile.delete();
                        }
                        AudioUtility.releaseAudioFocus(m_context);
                        return;
                    }
                    mediaRecorder.release();
                    // The tag describes the finished file: its path, the voice type code and its
                    // byte length, which is read after stop has written the file out.
                    Parameter.AttachTag attach = new Parameter.AttachTag();
                    attach.bAttached = true;
                    attach.path = recordFile.getPath();
                    // 2 marks a voice recording attachment
                    attach.type = 2;
                    attach.size = (int) recordFile.length();
                    GetAttachFileMachine.getAttach(m_context, m_attachHandler, mImgSize, attach);
                    AudioUtility.releaseAudioFocus(m_context);
                }
            });

            dialog.setNegativeButton(R.string.voice_record_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The recorder is still running here; reset stops it before release, and the
                    // partial file is deleted so that no unattached recording is left behind.
                    if(null != mediaRecorder)
                    {
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    }
                    if(recordFile.exists())
                    {
                        recordFile.delete();
                    }
                    AudioUtility.releaseAudioFocus(m_context);
                }
            });

            // Back presses and outside taps cannot dismiss the dialog, so the recording ends only
            // through one of the two buttons, and both of them release the recorder.
            dialog.setCancelable(false);
            dialog.show();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
            // Reached when a recorder call before the dialog is shown fails, so releasing here is
            // the only cleanup for that recorder.
            if(null != recorder)
            {
                recorder.release();
            }
            AudioUtility.releaseAudioFocus(m_context);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            if(null != recorder)
            {
                recorder.release();
            }
            AudioUtility.releaseAudioFocus(m_context);
        }
    }
}
