package be.landavik.advm;

import be.landavik.advm.save.KidokuTable;
import be.landavik.advm.save.SysData;
import be.landavik.advm.save.UserSettings;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AdvmRunner extends Thread
{
    public advmActivity activity = null;
    public GameState GameState = null;
    public DialogController DialogController = null;
    public advmLog advmLog= null;
    public advmDraw advmDraw = null;
    private Engine engine = null;
    private String textValue = "";
    
    //*****************************************************************************
    //*****************************************************************************
    // sys.dat・user*.dat・kidoku.dat を確認・作成・修復し、最初のシナリオを読み込む
    private boolean initData(){
        // The method returns true only when the start script loads. Every file error returns false
        // before that point.
        boolean result=false;
        FileOutputStream fosData=null;
        ObjectOutputStream oosData=null; //system data(sys.dat)
        String errMsg="";
        
        DebugLog.log("---------- data_init:");
        
        try{
            //構造体の初期化
            GameState.soundPlayer = new UserSettings();
            GameState.musicPlayer= new SysData(); 
            GameState.textRenderer = new KidokuTable();
            //------------------------------------------
            //システムファイルのチェック
            File defautSysFile= new File("/data/data/"+ activity.getPackageName() + "/sys.dat");
            // Whether sys.dat exists decides the whole path. When it is missing, every user file
            // and kidoku.dat is deleted and rewritten, even if those files are intact.
            if ( defautSysFile.exists()==false ){
                DebugLog.log("--- data_init: no sys.dat");
                //----------------------------------------------------------------
                try {
                    //システム初期化
                    errMsg="ファイルを作れませんでした(sys.dat)";
                    defautSysFile.createNewFile();
                    // sys.dat
                    fosData=new FileOutputStream(defautSysFile);
                    oosData=new ObjectOutputStream(fosData);
                    oosData.writeObject( GameState.soundPlayer);
                    oosData.flush();
                
                    oosData.close();
                    // user?.dat(10個)
                    for ( int i=0; i<10; i++ ){
                        // errMsg is set before each file step so the catch reports the file that
                        // was being written when it failed.
                        errMsg="ファイルを作れませんでした(user"+Integer.toString(i)+".dat)";
                        String datapath = "/data/data/"+ activity.getPackageName() + "/user" + Integer.toString(i) + ".dat";
                        File saveFile=new File( datapath );
                        saveFile.delete();
                        saveFile.createNewFile();
                        fosData=new FileOutputStream(saveFile);
                        oosData=new ObjectOutputStream(fosData);
                        oosData.writeObject( GameState.musicPlayer );
                        oosData.flush();
                        oosData.close();
                    }
                    
                    // 既読データ kidoku.dat(1個)
                    errMsg="ファイルを作れませんでした(kidoku.dat)";
                    File kidokuFile=new File("/data/data/"+ activity.getPackageName() + "/kidoku.dat");
                    kidokuFile.delete();
                    kidokuFile.createNewFile();
                    fosData=new FileOutputStream(kidokuFile);
                    oosData=new ObjectOutputStream(fosData);
                    oosData.writeObject( GameState.textRenderer);
                    oosData.flush();
                    oosData.close();
                }catch(Exception ex){
                	
                	//ファイル生成に失敗したら削除
                	try{
                		// Deleting sys.dat after a failed setup means the next start sees no
                		// sys.dat and runs this whole creation branch again, rebuilding all ten
                		// save files and kidoku.dat from scratch.
                		defautSysFile.delete();
                	} catch(Exception e){
                		/*ignore*/
                	}
                	
                    DialogController.clearMessage("data_init:");
                    DialogController.clearMessage( ex.getClass().toString() );
                    DialogController.clearMessage( ex.getMessage() );
                    DialogController.clearMessage( errMsg );
                    // Every setup failure follows the same order: four message lines, then mode
                    // 100, then false is returned.
                    DialogController.setMode( 100 );
                    result=false;
                    if ( oosData!=null ){
                        // The streams are closed and nulled before returning, so the finally
                        // block, which still runs after this return, finds null and does nothing
                        // more.
                        try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    if ( fosData!=null ){
                        try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    oosData=null; fosData=null;
                    return result;
                } finally{
                    if ( oosData!=null ){
                        try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    if ( fosData!=null ){
                        try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                    }
                    oosData=null; fosData=null;
                }
     
            }
            else{
                DebugLog.log("--- data_init: sys.dat there.");
                //----------------------------------------------------
                //システム読み込み
                boolean isRecover=false;
                FileInputStream fisData=null; 
                ObjectInputStream oisData=null;
                //sys.dat
                try{
                	fisData= new FileInputStream(defautSysFile);
                	oisData= new ObjectInputStream(fisData);
                	GameState.soundPlayer= (UserSettings)oisData.readObject(); 
                } catch(Exception ex){
                	DebugLog.log("sys.dat: " + ex.getLocalizedMessage());
                    isRecover=true;
                } finally{
                	//ファイルをクローズ確認
                    try{ if(oisData != null) oisData.close();} catch(Exception ex2){/*ignore*/}
                    try{ if(fisData != null) fisData.close();} catch(Exception ex2){/*ignore*/}
                }
                       
                if ( isRecover==true ){
                	//回復   
                    try{
                        errMsg="ファイルを読み込めませんでした(sys.dat)";
                        //システム初期化
                        GameState.soundPlayer=null;
                        System.gc();
                        defautSysFile.delete();
                        defautSysFile.createNewFile();
                        GameState.soundPlayer= new UserSettings();
                        
                        fosData=new FileOutputStream(defautSysFile);
                        oosData=new ObjectOutputStream(fosData);
                        oosData.writeObject( GameState.soundPlayer);
                        oosData.flush();
                        // The new sys.dat holds a default UserSettings, so any save flags it held
                        // before are lost.
                        enqueueCommand("システム情報ファイルは\n破損していたため初期化されました。");
                    }catch(Exception ex){
                        DialogController.clearMessage("data_init:");
                        DialogController.clearMessage( ex.getClass().toString() );
                        DialogController.clearMessage( ex.getMessage() );
                        DialogController.clearMessage( errMsg );
                        DialogController.setMode( 100 );
                         result=false;
                         
                         if ( oosData!=null ){
                             try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         if ( fosData!=null ){
                             try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         oosData=null; fosData=null;
                         return result;
                    }finally{
                       if ( oosData!=null ){
                           try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                       }
                       if ( fosData!=null ){
                           try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                       }
                       oosData=null; fosData=null; isRecover=false;
                    }
                    isRecover=false;
                }   
                
                //----------------------------------------------------
                //既読データ読み込み
                //kidoku.dat
                isRecover=false;
                // Both stream variables are reset so the finally below cannot close the sys.dat
                // streams a second time.
                fisData=null;
                oisData=null;
                File kidokuFile= new File("/data/data/"+ activity.getPackageName() + "/kidoku.dat");
                try{
                	fisData= new FileInputStream(kidokuFile);
                    oisData= new ObjectInputStream(fisData);
                    GameState.textRenderer= (KidokuTable)oisData.readObject(); 
                } catch(Exception ex){
                	DebugLog.log("kidoku.dat: " + ex.getLocalizedMessage());
                    isRecover=true;
                }
                finally{
                	//ファイルをクローズ確認
                    try{ if(oisData != null) oisData.close();} catch(Exception ex2){/*ignore*/}
                    try{ if(fisData != null) fisData.close();} catch(Exception ex2){/*ignore*/}
                }
                if ( isRecover==true ){
                    //回復
                    isRecover=false;
                    try{
                        errMsg="ファイルを読み込めませんでした(kidoku.dat)";
                        GameState.textRenderer=null;
                        System.gc();
                        kidokuFile.delete();
                        kidokuFile.createNewFile();
                        GameState.textRenderer= new KidokuTable();
                   
                        fosData=new FileOutputStream(kidokuFile);
                        oosData=new ObjectOutputStream(fosData);
                        oosData.writeObject( GameState.textRenderer);
                        oosData.flush();
                        enqueueCommand("既読情報ファイルは\n破損していたため初期化されました。");
                       
                    }catch(Exception ex){
                        DialogController.clearMessage("data_init:");
                        DialogController.clearMessage( ex.getClass().toString() );
                        DialogController.clearMessage( ex.getMessage() );
                        DialogController.clearMessage( errMsg );
                        DialogController.setMode( 100 );
                         result=false;
                         if ( oosData!=null ){
                             try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         if ( fosData!=null ){
                             try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                         }
                         oosData=null; fosData=null;
                         return result;
                    }finally{
                        if ( oosData!=null ){
                            try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                        }
                        if ( fosData!=null ){
                            try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                        }
                        oosData=null; fosData=null; isRecover=false;
                    }
                    isRecover=false;
                }

                //----------------------------------------------------
                //セーブデータ0〜9読み込み
                Boolean allItsOKflg=true;
                for ( int i=0; i<10 ; i++ ){
                    String i_str=Integer.toString(i);
                    String datapath = "/data/data/"+ activity.getPackageName() + "/user" + i_str + ".dat";
                    File saveFile=new File( datapath );
                    // The stream variables are reset for each slot so a failed open does not leave
                    // the previous slot's closed streams to be closed again.
                    fisData=null;
                    oisData=null;
                    try{
                        // isRecover is reset per slot, so one corrupt file does not mark the
                        // following slots as corrupt.
                        isRecover=false;
                        fisData= new FileInputStream( saveFile );
                        oisData= new ObjectInputStream( fisData );
                        // The object read is thrown away. This only checks that the file can be
                        // deserialised; a failure of any kind counts as corrupt.
                        oisData.readObject();
                    } catch(Exception ex){
                    	DebugLog.log("user" + i_str + ".dat: " + ex.getLocalizedMessage());
                        isRecover=true;
                    } finally{
                        try{ if (oisData!=null ) oisData.close();}catch(Exception ex2){/*ignore*/}
                        try{ if (fisData!=null ) fisData.close();}catch(Exception ex2){/*ignore*/}
                    }
                    if ( isRecover==true ){
                    	// Once one slot fails, the flag stays false for the rest of the loop.
                    	if ( allItsOKflg == true ) allItsOKflg=false;
                        try{
                            //セーブデータ初期化
                            errMsg="ファイルを読み込めませんでした(usr" + i_str + ".dat)";
                            // Only the in-memory flag is cleared here. allItsOKflg makes
                            // saveSystemData run after the loop so sys.dat records the reset.
                            // save_flgs must have at least ten entries.
                            GameState.soundPlayer.save_flgs[i]=0;
                            saveFile.delete();
                            saveFile.createNewFile();
                            fosData=new FileOutputStream( saveFile );
                            oosData = new ObjectOutputStream( fosData );
                            SysData data= new SysData();
                            oosData.writeObject(data);
                            oosData.flush();
                            String msg="";
                            //save0とsave9は警告しない
                            if ( i > 0 && i< 9 ){
                               msg="セーブデータ"+ i_str +"は\n破損していたため初期化されました。";
                               enqueueCommand(msg);
                            }
                        }catch(Exception ex){
                            DialogController.clearMessage("data_init:");
                            DialogController.clearMessage( ex.getClass().toString() );
                            DialogController.clearMessage( ex.getMessage() );
                            DialogController.clearMessage( errMsg );
                            DialogController.setMode( 100 );
                             result=false;
                             if ( oosData!=null ){
                                 try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                             }
                             if ( fosData!=null ){
                                 try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                             }
                             oosData=null; fosData=null;
                             return result;
                        }finally{
                            if ( oosData!=null ){
                                try{ oosData.flush(); oosData.close(); }catch(Exception ex2){ /*ignore*/ }
                            }
                            if ( fosData!=null ){
                                try{ fosData.flush(); fosData.close(); }catch(Exception ex2){ /*ignore*/ }
                            }
                            oosData=null; fosData=null; isRecover=false;
                        }
                        isRecover=false;
                    }
                }//save
                if ( allItsOKflg == false ){
                    saveSystemData();
                }
        
            }//システムファイルのチェック
            try{
                // An empty use_name is skipped. Any exception here, including a null use_name, is
                // ignored so that loading the script still goes ahead.
                DebugLog.log("pkg name=" +  GameState.soundPlayer.use_name);
                if ( GameState.soundPlayer.use_name.equals("")!=true){
                    advmActivity.applyUseName( GameState.soundPlayer.use_name);
                }
            } catch(Exception ex){
                /*ignore*/
            }    
        }catch(Exception ex){
            /*ignore*/
        }
      //****************************************************************************
      //****************************************************************************                
           
        GameState.musicPlayer.vm_name="s_start";
        if (!loadScript( GameState.musicPlayer.vm_name ) ){
            DialogController.clearMessage( "sce_load(data.user.vm_name)" );
            result=false;
        } else{
            loadVm( GameState.musicPlayer.vm_name );
            DebugLog.log("data_init vm=" +  GameState.musicPlayer.vm_name );
            result=true;
        }
        
        return result;
    }
    
    //*****************************************************************************
    // messageQueue の末尾を取り出す（失敗時は null）
    private Object popValue(){
         // Takes from the end of the queue, so values come back in last-in, first-out order.
         Object obj=null;
        try{
           
            obj= GameState.messageQueue.lastElement();
           
            GameState.messageQueue.removeElementAt(GameState.messageQueue.size() -1 );
            return obj;
        }catch(Exception ex){
            obj=null;
        }
        
        return obj;
    }//*********************************************************************************
}
