package be.landavik.advm;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.AbsoluteLayout;

import be.landavik.advm.save.SysData;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

/**
 * Runs the script loop on its own thread; the engine, console and activity fields must be set
 * before it starts.
 */
public class AdvmRunner
  extends Thread
{
  boolean             busy;
  private static boolean running = false;

  /** 現在実行しているAdvmActivity*/
  public advmActivity activity=null;
  public GameState engine=null;
  public DialogController console=null;
  public ConfigDialog gameState=null;
  public advmLog log=null;
  public advmSave save=null;
  public advmDraw draw=null;

  public View view=null;
  public AbsoluteLayout layout=null;
  
  
  private DownloadThread pending=null;

  private String drawText2(String text) {
    Rect rect1=null;

    text=expandEscapes(engine,text);
    float offsetY2=engine.offsetY;
    int w5=engine.cursorY;
    int len3=text.length();
    char[] cbuf=new char[len3];

    // Usable line width is rounded down to a multiple of half of cursorY, which must be at least
    // 2. For example, width 305 and cursorY 24 give 300. wrapX is where the last full column of
    // cursorY begins.
    int w2buf=engine.messageArea.width-engine.messageArea.width%(w5/2);
    int wrapX=engine.messageArea.x+w2buf-w5;

    int nx=engine.shakeX;
    int ny=engine.shakeY;
    int ndelay=engine.selectedItem;
    int vibrating=0;
    int rc=engine.flagSet.color;
    int rf=engine.flagSet.shadowColor;
    Paint grc=new Paint();
    text.getChars(0,len3,cbuf,0);

    Object ot;
    float width;
    int mode;
    String rest="";

    // When animSpeed is non-zero, one more column is reserved so that mode-1 characters have room
    // to hang past wrapX.
    if(engine.animSpeed!=0){
      wrapX-=w5;
    }

    for (int i=0;i<len3;i++) {
      if (cbuf[i]<' ') {
        switch (cbuf[i]) {
          case '\n':
            ny=engine.flagSet.lineHeight+ny;
            nx=engine.messageArea.x;
            break;
          // ESC is followed by a command character. '0' and '2' carry six hex digits of RGB, so
          // the sequence is 8 characters long. ESC 0 FF8000 sets rc to 0xFF8000, and i stops on
          // the last digit so the loop's i++ moves past it.
          case '\u001b':
            i++;
            switch (cbuf[i]) {
              case '1':
                rc=engine.flagSet.color;
                break;
              case '3':
                rf=engine.flagSet.shadowColor;
                break;
              case '4':
                // Vibration is only started when there is a per-character delay, because without
                // one the whole text is drawn at once.
                if(ndelay!=0) {
                  vibrate();
                  vibrating=1;
                }
                break;
              case '5':
                cancelVibrate();
                vibrating=0;
                break;
              case '0':
                i++;
                rc=(Integer.valueOf(new String(cbuf,i,2),16)<<16)|
                   (Integer.valueOf(new String(cbuf,i+2,2),16)<<8)|
                    Integer.valueOf(new String(cbuf,i+4,2),16);
                i+=5;
                break;
              case '2':
                i++;
                rf=(Integer.valueOf(new String(cbuf,i,2),16)<<16)|
                   (Integer.valueOf(new String(cbuf,i+2,2),16)<<8)|
                    Integer.valueOf(new String(cbuf,i+4,2),16);
                i+=5;
                break;
            }
            break;
        }
      } else {

        // Characters in this range are drawn as 22x22 bitmaps cut from bufferB, not as font
        // glyphs, so they have a fixed width.
        if(cbuf[i]>=(char)0xE63E && cbuf[i]<=(char)0xE757) {
          width=22;
        } else {
          width=engine.paintMain.measureText(cbuf, i, 1);
        }
        if(engine.animSpeed==0) {
          mode=0;
        } else {
          // The per-character mode from variables controls wrapping. Mode 1 may go past wrapX into
          // the reserved column, mode 2 breaks as soon as it crosses wrapX, and any other value
          // breaks only at wrapX plus cursorY.
          ot=engine.variables.get(new Character(cbuf[i]));
          if(ot==null){
            mode=0;
          } else {
            mode=((Integer)ot).intValue();
          }
        }

        // 折り返し判定（禁則処理を含む）
        if (nx + width > engine.messageArea.x + w2buf) {
          ny += engine.flagSet.lineHeight;
          nx = engine.messageArea.x;
        } else
        if (nx + width > wrapX + w5) {
          if (mode != 1) {
            ny += engine.flagSet.lineHeight;
            nx = engine.messageArea.x;
          }
        } else
        if (nx + width > wrapX && mode == 2) {
          ny += engine.flagSet.lineHeight;
          nx = engine.messageArea.x;
        }
        // Text that does not fit below the message area is returned unchanged from this character
        // onward, so the caller can show it on the next page.
        if(ny > engine.messageArea.y + engine.messageArea.height) {
          rest=text.substring(i,text.length());
          break;
        }
        // When animSpeed is non-zero, a space at the start of a wrapped line is neither drawn nor
        // advanced.
        if (nx != engine.messageArea.x || engine.animSpeed==0 ||
              cbuf[i]!=' ' && cbuf[i]!='　') {
          if (!(cbuf[i] >= (char)0xE63E && cbuf[i] <= (char)0xE757) &&
              (engine.flagSet.flags & 0x10)!=0) {
            engine.paintMain.setColor(0xFF000000 | rf);
            engine.canvasLayers[engine.cursorX].drawText(cbuf, i, 1, nx + 1, ny + 1 + offsetY2, engine.paintMain);
          }
          if(cbuf[i]>=(char)0xE63E && cbuf[i]<=(char)0xE757){
            rect1=getCharRect(cbuf[i]);
            if(rect1!=null){
              RectF rectf=new RectF(nx,ny,nx+22,ny+22);
              // MULTIPLY tints the bitmap with the current text colour, and the alpha is forced
              // opaque.
              grc.setColorFilter(new PorterDuffColorFilter(0xFF000000|rc, PorterDuff.Mode.MULTIPLY));
              engine.canvasLayers[engine.cursorX].drawBitmap(engine.bufferB,rect1, rectf, grc);
            }
          } else{
            engine.paintMain.setColor(0xFF000000 | rc);
            engine.canvasLayers[engine.cursorX].drawText(cbuf, i, 1, nx, ny + offsetY2, engine.paintMain);
          }
          nx += engine.flagSet.spacing+width;
        }
      }
      engine.shakeX = nx;
      engine.shakeY = ny;
      // Waits ndelay frames after each character. A non-zero retryMax skips the delay for the rest
      // of the text.
      if(ndelay!=0) {
        clearDraw();
        for (int w=0;w<ndelay;w++) {
          if(advanceFrame()) {
            break;
          }
          if (engine.retryMax != 0) {
            ndelay=0;
            cancelVibrate();
            break;
          }
        }
      }
      // Stops drawing at once if the engine finished while waiting.
      if (engine.initialized) {
        break;
      }
    }
    // Cancels vibration so it does not outlast the text when the text ends without ESC 5.
    if(vibrating!=0) {
      cancelVibrate();
    }
    clearDraw();
    return rest;
  }


  private void stopSound(int n) {
    // Sound slots are stored one above the script's number.
    int mc = n + 1;
    try {
      engine.soundHandlers[mc].stop();
      if (engine.mediaPlayers[mc].isPlaying()) {
        engine.mediaPlayers[mc].stop();
      }
    }
    catch (Exception e) {
    }
  }


  /**
    * テキストからエスケープシーケンスを削除します
    * @param src 削除する文字列
    * @return エスケープシーケンスが削除された文字列
   */
  private static String stripEscapes(String src) {
    ByteArrayOutputStream writer   =null;
    String ret=null;

    try {
      writer=new ByteArrayOutputStream();
      // Works on bytes in the default charset. ESC as the last byte throws on i+1, and the
      // original string is returned.
      byte[] srcbyte = src.getBytes();
      for (int i = 0,w=srcbyte.length; i < w; i++) {
        if (srcbyte[i] == '\033') {
//        先にその次の文字を処理していく
          switch (srcbyte[i+1]) {
//RGB色指定の場合飛び越えてその直後にジャンプ
            case '0':
            case '2':
              // Skip lengths match the escape lengths used when drawing: 8 bytes for colour, 2 for
              // flags, 3 for '6'.
              i += 7;
              break;
            case '1':
            case '3':
            case '4':
            case '5':
              i += 1;
              break;
            case '6':
              i += 2;

              break;
//            以外の場合はそのままにして下へジャンプ
            default:
              // An unknown ESC is kept, and the byte after it is copied on the next pass.
              writer.write(srcbyte[i]);
              continue;
          }
        }
        else {
          writer.write(srcbyte[i]);
        }

      }

      ret=new String(writer.toByteArray());
      return ret;
    }
    catch (Exception e) {
    } finally{
      if(writer!=null){
        try{
          writer.flush();
          writer.close();
        }catch(Exception e){
        }
      }
    }
    return src;
  }


  private boolean isSoundPlaying(int n){
    return engine.mediaPlayers[n+1].isPlaying();
  }


  private int getSaveFlag(int i){
    return engine.soundPlayer.save_flgs[i];
  }


  /**
   * ログを1行追加。200行以上の場合は最も古い行を削除します
   * @param text 追加する文字列
   */
  private void pushLogLine(String text){
    // Keeps at most 200 log lines, dropping the oldest first.
    if(engine.choices.size()>=200){
      engine.choices.removeElementAt(0);
    }
    engine.choices.addElement(text);
  }


  private void runStateMachine(){
    if(console.hasError()){
      throw sneakyThrow(new Exception("Exception in Constructor"));
    }
    // Phase 0 loads data, phase 1 runs commands, and phase -1 waits on the console after the
    // loader starts. The loop ends only when engine.initialized is set.
    while(!engine.initialized){
      switch(engine.phase){
        case 0:
          if (!initData()) {
            requestExit();
            // Phase stays 0, so the loop depends on requestExit ending it.
            continue;
          }
          engine.phase=1;
          clearDraw();
          advanceFrame();
          break;
        case 1:
          if (executeNext()) {
          } else {
            startLoader();
            engine.phase=-1;
          }
          break;
        case -1:
          if(!console.isHandled()){
            engine.phase=1;
            requestExit();
          }
          advanceFrame();
          break;
      }
    }
  }


  private void addLog(String str){
    Region rect2;
    OutputStreamWriter writer=null;
    ByteArrayOutputStream bos=null;
    int w2buf;
    int wrapX;

    str=expandEscapes(engine,str);

    rect2=engine.overlayScene;
    Bounds rect=engine.spriteFlags;

    int len=str.length();
    char[] chars=new char[len];

    int mode=0;
    int x=rect2.x;

    // Uses the same wrap rules as drawText2 against overlayScene, so the log lines match how the
    // text was laid out.
    w2buf=rect2.width-rect2.width%(engine.cursorY/2);
    wrapX=rect2.x+w2buf-engine.cursorY;

    try {
      bos = new ByteArrayOutputStream(0);
      writer=new OutputStreamWriter(bos);

      str.getChars(0, len, chars, 0);
      if(engine.textSpeed!=0){
        wrapX-=engine.cursorY;
      }

      for (int i = 0; i < chars.length; i++) {
        if (chars[i] < ' ') {
            if (chars[i] == '\n') {
              x = rect2.x;
              // The writer must be flushed before bos is read, or buffered characters are lost.
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
          }
          // エスケープシーケンスはそのままログに残す
          if (chars[i] == '\u001b') {
             // Escapes are copied into the log line but add no width.
             switch(chars[i+1]){
              case '1':
              case '3':
              case '4':
              case '5':
                writer.write(chars,i,2);
                i += 1;
                break;

              case '0':
              case '2':
                writer.write(chars,i,8);
                i += 7;
                break;
              case '6':
                writer.write(chars,i,3);
                i += 2;
                break;
              default:
                writer.write(chars[i]);
                break;
            }
          }
        }
        else{
          float w1;
          if(chars[i]>=(char)0xE63E && chars[i]<=(char)0xE757){
            w1=22;
          } else{
            w1=engine.paintMain.measureText(chars, i, 1);
          }

          if(engine.textSpeed==0){
            mode=0;
          }else{
            Object ot=engine.variables.get(new Character(chars[i]));
            if(ot==null){
              mode=0;
            }else{
              mode=((Integer)ot).intValue();
            }
          }

          if(x+w1>rect2.x+w2buf){
              x = rect2.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
          }else if(x+w1>engine.cursorY+wrapX){
            if (!(mode == 1)) {
              x = rect2.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
            }
          } else
          if (x + w1 > wrapX) {
            if (mode == 2) {
              x = rect2.x;
              writer.flush();
              pushLogLine(new String(bos.toByteArray()));
              bos.reset();
            }
          }


          if (x != rect2.x || engine.textSpeed==0 ||
              chars[i]!=' ' && chars[i]!='　') {
            writer.write(chars[i]);
          x += rect.spacing + w1;
          }
        }
      }
      writer.flush();
      // A string that ended with a line break adds no extra empty line. An empty input still adds
      // one empty line.
      if(bos.size()==0 && str.length()!=0){
        return;
      }
      pushLogLine(new String(bos.toByteArray()));
    } catch(Exception e) {
      console.clearMessage("Method : log_add(String)");
      console.clearMessage(str);
      console.setMode(100);
    } finally {
      if(writer!=null){
        try{
          writer.close();
        }catch(Exception e){
        }
      }
      if(bos!=null){
        try{
          bos.close();
        }catch(Exception e){
        }
      }
    }
  }


    /**
   * ユーザーデーターを初期化します
   * @param index ユーザーデータのインデックス
   * @return 書き込みに成功した場合true
   */
  private boolean clear_usr_data(int index) {
    FileOutputStream fileWriter=null;


    ObjectOutputStream objWriter=null;
    String filename="";
    boolean result=false;
    File file;

    // The flag is cleared in memory first and written to sys.dat before the user file. If the
    // second write fails, the cleared flag stays saved and false is returned.
    engine.soundPlayer.save_flgs[index]=0;
    try {
//      システムデータを保存
      filename="/data/data/"+activity.getPackageName()+"/sys.dat";
      file=new File(filename);
      fileWriter = new FileOutputStream(file);
      objWriter = new ObjectOutputStream(fileWriter);
      objWriter.writeObject(engine.soundPlayer);
    }
    catch (Exception e) {
      console.clearMessage("Method : clear_usr_data(" + index + ")");
      console.clearMessage("フラグの書き込みに失敗しました");
      console.setMode(100);
      return result;
    } finally {
      if(objWriter!=null){
        try{
          objWriter.flush();
          objWriter.close();
        }catch(Exception e){
        }
      }
      if(fileWriter!=null){
        try{
          fileWriter.flush();
          fileWriter.close();
        }catch(Exception e){
        }
      }
    }
    SysData udata = new SysData();
    try {
//      ユーザーデータを保存
      filename="/data/data/"+activity.getPackageName()+"/user"+Integer.toString(index)+".dat";
      file=new File(filename);
      fileWriter = new FileOutputStream(file);
      objWriter=new ObjectOutputStream(fileWriter);
      objWriter.writeObject(udata);
    } catch (Exception e) {
      console.clearMessage("Method : clear_usr_data(" + index + ")");
      console.clearMessage("データの書き込みに失敗しました");
      console.setMode(100);
      return result;
    } finally {
      if(objWriter!=null){
        try{
          objWriter.flush();
          objWriter.close();
        }catch(Exception e){
        }
      }
      if(fileWriter!=null){
        try{
          fileWriter.flush();
          fileWriter.close();
        }catch(Exception e){
        }
      }
    }

    return true;
  }

  private void loadStackFp(int val) {
    Object ot;
    int size = stackSize();

    // The frame pointer cannot be above the stack size.
    if (size < engine.lastKey) {
      console.clearMessage("Method : stack_load_fp");
      console.clearMessage("frame_pointerの値が異常です。");
      console.clearMessage("stack=" + stackSize() +
                   " : frame pointer=" + engine.lastKey);
      console.setMode(100);
      return;
    }

    // Offset 0 means the slot just below the frame pointer. With lastKey 5 and val 0, the value is
    // taken from position 4.
    int pos=engine.lastKey - 1 + val;
    if (pos >= 0 && pos < size) {
      ot=peekStack(pos);
      appendItem(ot);
    } else {
      console.clearMessage("Method : stack_load_fp");
      console.clearMessage("指定されたポジションは、スタックの範囲内ではありません。");
      console.clearMessage("stack=" + stackSize() +
                   " : frame pointer=" + engine.lastKey +
                   " : offset=" + val);
      console.setMode(100);
    }
  }


  private void enqueueCommand(String cmd){
    GameMessage msg=new GameMessage(activity,engine,100,cmd,0);
    appendItem(msg);
  }

}
