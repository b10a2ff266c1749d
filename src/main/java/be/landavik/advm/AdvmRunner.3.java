package be.landavik.advm;

import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Message;

import be.landavik.advm.save.SysData;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// This part of the AdvmRunner class covers sound and music playback, image loading,
// user save data, copying rectangles between bitmaps and text input.
public class AdvmRunner extends Thread {

    private static boolean running = false;

    public advmActivity activity = null;
    public GameState engine = null;
    public DialogController console = null;
    public ConfigDialog gameState = null;
    public advmLog log = null;
    public advmDraw draw = null;

    private DownloadThread pending = null;


    // =========================================================================
    // Graphics — copy_rect and rectangle transfer helpers
    // =========================================================================

    private boolean copyRect(int srcIndex, int srcX, int srcY, int width,
                                    int height, int dstIndex, int effect,
                                    int dstX, int dstY) {
        try {
            // Source and destination rectangles share width and height, so the copy never scales;
            // for example, 40x30 at (10,20) goes to (100,50)-(140,80).
            Rect src = new Rect(srcX, srcY, srcX + width, srcY + height);
            Rect dst = new Rect(dstX, dstY, dstX + width, dstY + height);

            // Transition effects run only when the destination is the layer index held in
            // engine.counter; other layers always get a plain copy.
            if (dstIndex == engine.counter && effect != 0) {
                switch (effect) {
                    case 1: {
                        // Five steps with alpha 0, 64, 128, 192 and 256 clamped to 255.
                        for (int alpha = 0; alpha <= 4; alpha++) {
                            int v = alpha * 64;
                            engine.paintText.setAlpha(v >= 256 ? 255 : v);
                            // Each step first redraws the whole destination layer, so the partly
                            // transparent source is blended over a fresh copy and not stacked on
                            // the previous step.
                            engine.canvasMain.drawBitmap(engine.spriteBitmaps[dstIndex], 0, 0, null);
                            engine.canvasMain.drawBitmap(engine.spriteBitmaps[srcIndex], src, dst, engine.paintText);
                            engine.fadeOut = 3;
                            clearDraw();
                            advanceFrame();
                        }
                        // The blended result is written into the layer only once, after the last
                        // step.
                        engine.canvasLayers[dstIndex].drawBitmap(engine.bufferC, 0, 0, null);
                        break;
                    }
                    case 2: {
                        // Nine steps with alpha 0, 32, ..., 224 and 256 clamped to 255, so this is
                        // a slower fade than effect 1.
                        for (int alpha = 0; alpha <= 8; alpha++) {
                            int v = alpha * 32;
                            engine.paintText.setAlpha(v >= 256 ? 255 : v);
                            engine.canvasMain.drawBitmap(engine.spriteBitmaps[dstIndex], 0, 0, null);
                            engine.canvasMain.drawBitmap(engine.spriteBitmaps[srcIndex], src, dst, engine.paintText);
                            engine.fadeOut = 3;
                            clearDraw();
                            advanceFrame();
                        }
                        engine.canvasLayers[dstIndex].drawBitmap(engine.bufferC, 0, 0, null);
                        break;
                    }
                    // Any other nonzero effect copies plainly but still redraws one frame because
                    // the destination is engine.counter.
                    default: {
                        if (dstIndex != srcIndex) {
                            engine.canvasLayers[dstIndex].drawBitmap(engine.spriteBitmaps[srcIndex], src, dst, null);
                        } else {
                            // When source and destination are the same layer, the copy is staged
                            // through canvasMain and read back from bufferC, rather than drawing a
                            // bitmap onto itself.
                            engine.canvasMain.drawBitmap(engine.spriteBitmaps[srcIndex], 0, 0, null);
                            engine.canvasLayers[dstIndex].drawBitmap(engine.bufferC, src, dst, null);
                        }
                        clearDraw();
                        advanceFrame();
                        break;
                    }
                }
            } else {
                if (dstIndex != srcIndex) {
                    engine.canvasLayers[dstIndex].drawBitmap(engine.spriteBitmaps[srcIndex], src, dst, null);
                } else {
                    engine.canvasMain.drawBitmap(engine.spriteBitmaps[srcIndex], 0, 0, null);
                    engine.canvasLayers[dstIndex].drawBitmap(engine.bufferC, src, dst, null);
                }
            }
            return true;
        } catch (Exception ex) {
            console.clearMessage("Method : copy_rect");
            console.clearMessage("sn=" + srcIndex + " sx=" + srcX + " sy=" + srcY + " w=" + width + " h=" + height + " dn=" + dstIndex + " en=" + effect + " dx=" + dstX + " dy=" + dstY);
            console.setMode(100);
            return false;
        }
    }

    private boolean loadBgm(int trackId, String filename) {
        boolean ok = true;
        SaveSlot bindAsset = null;
        // The pack file on external storage is tried first. If the card is not mounted, the asset
        // is not indexed, the pack is missing or loading throws, the APK asset under snd/ is used
        // instead.
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        DebugLog.log("bgm_load: fn=" + filename + ".ogg SD=" + isMounted);
        if (isMounted && (bindAsset = (SaveSlot) advmActivity.assetIndex.get((filename + ".ogg"))) != null) {
            FileInputStream fin = null;
            try {
                File tmpobb = new File(advmActivity.packDir, bindAsset.packName + ".pkg");
                if (tmpobb.exists()) {
                    fin = new FileInputStream(tmpobb);
                    FileDescriptor fd = fin.getFD();
                    engine.mediaPlayers[0].reset();
                    engine.mediaPlayers[0].setDataSource(fd, bindAsset.offset, bindAsset.length);
                    // Stored volumes are percentages, so 100 maps to 1.0 and 50 to 0.5.
                    engine.mediaPlayers[0].setVolume(engine.soundPlayer.snd_vol[0] / 100f, engine.soundPlayer.snd_vol[0] / 100f);
                    engine.mediaPlayers[0].prepare();
                    // The finally block still closes the stream after this return; MediaPlayer
                    // does not need the descriptor to stay open once setDataSource has returned.
                    return ok;
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        }
        try {
            AssetFileDescriptor afd = activity.getResources().getAssets().openFd("snd/" + filename + ".ogg");
            FileDescriptor fd = afd.getFileDescriptor();
            engine.mediaPlayers[0].reset();
            engine.mediaPlayers[0].setDataSource(fd, afd.getStartOffset(), afd.getLength());
            engine.mediaPlayers[0].setVolume(engine.soundPlayer.snd_vol[0] / 100f, engine.soundPlayer.snd_vol[0] / 100f);
            engine.mediaPlayers[0].prepare();
        } catch (Exception ex) {
            console.clearMessage("bgm_load:");
            console.clearMessage("no=0 file name=" + filename);
            console.clearMessage("ＢＧＭデータのロードに失敗しました。");
            // Mode 102 is used in place of 100 when external storage is not mounted.
            console.setMode(isMounted ? 100 : 102);
            ok = false;
        }
        return ok;
    }

    private boolean postAndWait(GameMessage msg) {
        Message message = new Message();
        message.what = msg.what;
        message.obj = msg;
        activity.handler.sendMessage(message);
        // Polls every 50 ms until the UI thread clears msg.pending or the engine becomes
        // initialized. The return value is engine.initialized, not whether the message was
        // handled.
        while (msg.pending && !engine.initialized) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {}
        }
        return engine.initialized;
    }

    private int readUnsignedByte(byte[] nums, int index) {
        // Masking gives 0 to 255; the byte 0xF0 reads as 240 here and as -16 through
        // readSignedByte.
        return nums[index] & 0xFF;
    }

    private static Rect getCharRect(char ch) {
        Rect ret = null;
        int glyphIndex = glyphIndex(ch);
        if (glyphIndex < 0) {
            ret = null;
        } else {
            // The glyph sheet has 16 cells of 22 pixels per row. Glyph 35 is column 3, row 2,
            // giving the rect (66,44)-(88,66). Negative indexes give null.
            int left = (glyphIndex % 16) * 22;
            int top = (glyphIndex / 16) * 22;
            ret = new Rect(left, top, left + 22, top + 22);
        }
        return ret;
    }

    private void postCommand(int cmdArg, int flag) {
        // Message type 14 carries cmdArg and flag to the UI thread, and the caller blocks until it
        // is handled.
        GameMessage msg = new GameMessage(activity, engine, 14, cmdArg, flag);
        postAndWait(msg);
    }

    private void playTrack(int trackNo, boolean loop) {
        engine.flagSets[0].markPlaying(0, loop);
        try {
            engine.mediaPlayers[0].setLooping(loop);
            engine.mediaPlayers[0].start();
        } catch (Exception ex) {}
    }

    public static void releaseGame(GameState gs) {
        gs.waitCounter--;
        // The counter is clamped at zero so extra releases cannot push it negative; animations
        // resume only when it reaches zero.
        if (gs.waitCounter <= 0) {
            gs.waitCounter = 0;
            running = false;
            resumeTracks(gs);
        }
    }

    private boolean loadUserData(int slot, int mode, int offset, int count) {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        int numCharsRead = 0;
        // Bit mode: offset is a flag number, split into a byte index and a bit within that byte,
        // counted from the low bit.
        int bytePos = offset / 8;
        int bitOfs = offset % 8;
        SysData dto;
        try {
            String fname = "/data/data/" + activity.getPackageName() + "/user" + java.lang.Integer.toString(slot) + ".dat";
            File file = new File(fname);
            fin = new FileInputStream(file);
            oin = new ObjectInputStream(fin);
            dto = (SysData) oin.readObject();
        } catch (Exception ex) {
            console.clearMessage("Method: load_usr_data_part(" + slot + "," + mode + "," + offset + "," + count + ")");
            console.clearMessage("データの読み込みに失敗しました");
            console.setMode(100);
            return false;
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (Exception ex1) {}
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception ex1) {}
            }
        }
        switch (mode) {
        case 0: { // bit
            int bit = 0;
            int bitBuff = 0;
            while (numCharsRead < count) {
                bitBuff = 0;
                bit = 0;
                // Each pass shifts right and may set the top bit, so after eight passes the bit
                // set on pass k ends up at bit k. For offset 10 and count 3: bytePos 1, bitOfs 2,
                // mask 0x1C, which covers flags 10 to 12.
                while (bit < 8) {
                    bitBuff >>= 1;
                    if (bitOfs <= 0 && numCharsRead < count) {
                        bitBuff |= 0x80;
                    }
                    // bitOfs only matters in the first byte; afterwards it is negative and every
                    // bit counts. numCharsRead may pass count, which just ends the outer loop.
                    if (bitOfs <= 0) {
                        numCharsRead++;
                    }
                    bit++;
                    bitOfs--;
                }
                // Bits outside the mask keep their current value, and bits inside it are taken
                // from the saved data.
                engine.musicPlayer.vm_flgs[bytePos] = (byte) ((engine.musicPlayer.vm_flgs[bytePos] & ~bitBuff) | (bitBuff & dto.vm_flgs[bytePos]));
                bytePos++;
            }
            break;
        }
        case 1: { // int
            int index = 0;
            while (index < count) {
                // Modes 1 and 2 copy count entries starting at index offset. A count of zero
                // changes nothing, and any other mode reads the file but changes nothing.
                engine.musicPlayer.vm_regs[offset + index] = dto.vm_regs[offset + index];
                index++;
            }
            break;
        }
        case 2: { // str
            int index = 0;
            while (index < count) {
                engine.musicPlayer.vm_strs[offset + index] = dto.vm_strs[offset + index];
                index++;
            }
            break;
        }
        }
        return true;
    }

    private boolean loadSe(int slotRaw, String filename) {
        boolean ok = true;
        int slot = slotRaw;
        SaveSlot bindAsset = null;
        // Only SE numbers 0 and 1 are accepted. They use players 1 and 2 because player 0 is the
        // BGM.
        if (slot >= 2) {
            console.clearMessage("se_load:");
            console.clearMessage("no=" + slot + " file name=" + filename);
            console.clearMessage("noがＳＥバッファの範囲を超えています。");
            console.setMode(100);
            ok = false;
        } else {
            slot++;
            boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            DebugLog.log("se_load: fn=" + filename + ".ogg SD=" + isMounted);
            if (isMounted && (bindAsset = (SaveSlot) advmActivity.assetIndex.get((filename + ".ogg"))) != null) {
                FileInputStream fin = null;
                try {
                    File tmpobb = new File(advmActivity.packDir, bindAsset.packName + ".pkg");
                    if (tmpobb.exists()) {
                        fin = new FileInputStream(tmpobb);
                        FileDescriptor fd = fin.getFD();
                        engine.mediaPlayers[slot].reset();
                        engine.mediaPlayers[slot].setDataSource(fd, bindAsset.offset, bindAsset.length);
                        engine.mediaPlayers[slot].setVolume(engine.soundPlayer.snd_vol[slot] / 100f, engine.soundPlayer.snd_vol[slot] / 100f);
                        engine.mediaPlayers[slot].prepare();
                        return ok;
                    }
                } catch (Exception ex) {
                    DebugLog.log("se_load:");
                    DebugLog.log(ex);
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (Exception ex2) {
                        }
                    }
                }
            }
            try {
                AssetFileDescriptor afd = activity.getResources().getAssets().openFd("snd/" + filename + ".ogg");
                FileDescriptor fd = afd.getFileDescriptor();
                engine.mediaPlayers[slot].reset();
                engine.mediaPlayers[slot].setDataSource(fd, afd.getStartOffset(), afd.getLength());
                engine.mediaPlayers[slot].setVolume(engine.soundPlayer.snd_vol[slot] / 100f, engine.soundPlayer.snd_vol[slot] / 100f);
                engine.mediaPlayers[slot].prepare();
            } catch (Exception ex) {
                console.clearMessage("se_load:");
                // slot was incremented above, so subtracting 1 reports the number the caller
                // passed.
                console.clearMessage("no=" + (slot - 1) + " file name=" + filename);
                console.clearMessage("ＳＥデータのロードに失敗しました。");
                console.clearMessage("SD mount = " + isMounted);
                console.setMode(isMounted ? 100 : 102);
                ok = false;
            }
        }
        return ok;
    }

    private int readSignedByte(byte[] nums, int index) {
        return nums[index];
    }

    private void setSeVolume(int slot, int volume) {
        // volume is a percentage; it is applied at once and also stored, so later loads reuse it.
        float vol = (float) volume / 100;
        engine.mediaPlayers[slot].setVolume(vol, vol);
        engine.soundPlayer.snd_vol[slot] = volume;
    }

    private void playSe(int slot, boolean loop) {
        DebugLog.log("se_play rep = " + loop);
        // SE number n plays on channel n+1, matching the mapping in loadSe.
        int chNo = slot + 1;
        engine.flagSets[chNo].markPlaying(chNo, loop);
        try {
            engine.mediaPlayers[chNo].setLooping(loop);
            engine.mediaPlayers[chNo].start();
        } catch (Exception ex) {}
    }

    public static void stopTracks(GameState gs) {
        // Only the first three scene layers are stopped; empty layers are skipped, and layers not
        // marked running are left alone.
        for (int num = 0; num < 3; num++) {
            FrameAnimation anmData = gs.sceneLayers[num];
            if (anmData == null) continue;
            if (anmData.running) {
                anmData.animation.stop();
            }
        }
    }

    private boolean loadImage(int slot, String filename) {
        boolean ok = true;
        // Loading is skipped when the slot already holds this name.
        if (!engine.imageSlots[slot].name.equals(filename)) {
            engine.imageSlots[slot].name = filename;
            if (engine.imageSlots[slot].bitmap != null) {
                // The old bitmap is recycled before decoding the new one, so the two are never
                // held together.
                engine.imageSlots[slot].bitmap.recycle();
                engine.imageSlots[slot].bitmap = null;
                System.gc();
            }
            boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isMounted) {
                byte[] bytes = advmActivity.readPackedImage(filename);
                if (bytes != null) {
                    engine.imageSlots[slot].bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    return ok;
                }
            }
            String renameFn = null;
            // For the APK asset lookup, a leading underscore becomes "s_", so "_bg1" is looked up
            // as "s_bg1"; the pack lookup above uses the name unchanged.
            if (filename.startsWith("_")) {
                renameFn = filename.replaceFirst("_", "s_");
            } else {
                renameFn = filename;
            }
            try {
                byte[] img = advmActivity.readAsset(activity, "img", renameFn);
                if (img != null) {
                    engine.imageSlots[slot].bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                } else {
                    throw new Exception("File not found.");
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
                console.clearMessage("load_image:  " + Integer.toString(slot) + " , " + filename);
                console.clearMessage("rename = " + renameFn);
                console.clearMessage("SD mount = " + isMounted);
                console.clearMessage(ex.getClass().toString());
                console.clearMessage(ex.getMessage());
                console.setMode(isMounted ? 100 : 102);
                ok = false;
            }
        }
        return ok;
    }

    private void inputStrings(int startNo, int endNo) {
        // Mode 1 edits two strings: vm_strs[startNo] and vm_strs[endNo] are shown and then
        // overwritten with what the user entered. There is no cancel path here.
        console.clearMessages();
        console.addMessage(engine.musicPlayer.vm_strs[startNo]);
        console.addMessage(engine.musicPlayer.vm_strs[endNo]);
        console.setMode(1);
        startLoader();
        while (console.isHandled()) {
            advanceFrame();
        }
        engine.musicPlayer.vm_strs[startNo] = console.getMessage(0);
        engine.musicPlayer.vm_strs[endNo] = console.getMessage(1);
        // Message type 13 is sent and awaited before the console is reset.
        GameMessage resume = new GameMessage(activity, engine, 13);
        postAndWait(resume);
        console.reset();
    }

    public static void resumeTracks(GameState gs) {
        for (int num = 0; num < 3; num++) {
            FrameAnimation anmData = gs.sceneLayers[num];
            if (anmData == null) continue;
            if (anmData.running) {
                anmData.animation.start();
            }
        }
    }

    private boolean isAvailable(String url) {
        boolean ret = false;
        return ret;
    }

    private String inputText(String message) {
        console.clearMessages();
        String ret = "";
        console.addMessage("テキストを入力して下さい。");
        console.addMessage(message);
        console.setMode(2);

        startLoader();
        boolean isCancel = false;
        // advanceFrame returning true means cancel. In that case the result is the empty string,
        // and the resume message and console reset are skipped.
        while (console.isHandled()) {
            isCancel = advanceFrame();
            if (isCancel) break;
        }
        if (isCancel) {
            ret = "";
        } else {
            ret = console.getMessage(0);
            GameMessage resume = new GameMessage(activity, engine, 13);
            postAndWait(resume);
            console.reset();
        }
        return ret;
    }

    private boolean syncPlayData(int playerId) {
        boolean ret = true;
        DownloadThread comm = new DownloadThread(activity, engine, engine.scriptName, "api/sync?p=" + Integer.toString(playerId), 0L, true);
        try {
            comm.start();
            // Status 5 means the request has finished
            while (comm.getStatus() != 5) {
                if (advanceFrame()) {
                    comm.cancel();
                    break;
                }
            }
            if (comm.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(new String(comm.getData(), "UTF-8"));
                if (json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    // hp is cast to short, so values beyond 16 bits wrap; 70000 is stored as 4464.
                    engine.musicPlayer.vm_regs[909] = (short) data.getInt("hp");
                    JSONArray flg = data.getJSONArray("b");
                    // At most ten flags are written to bits 3090 to 3099, and extra array entries
                    // are ignored.
                    for (int cnt = 0; cnt < flg.length() && cnt < 10; cnt++) {
                        setFlagBit(3090 + cnt, flg.getBoolean(cnt));
                    }
                } else {
                    console.clearMessage("Method : CALL_SYNCPLAYDATA");
                    console.clearMessage("Error : プレイデータを取得できませんでした。");
                    console.setMode(100);
                    ret = false;
                }
            } else {
                console.clearMessage("Method : CALL_SYNCPLAYDATA");
                console.clearMessage("Error : プレイデータを取得できませんでした。");
                console.setMode(100);
                ret = false;
            }
        } catch (Exception ex) {
            console.clearMessage("Method : CALL_SYNCPLAYDATA");
            console.clearMessage("Error : プレイデータを取得できませんでした。");
            console.setMode(100);
            ret = false;
        } finally {
            // The temporary download file is deleted on every path, including after errors.
            comm.deleteTempFile();
        }
        return ret;
    }

}
