/*
 * Carries a request from game code to ActivityHandler. what mirrors the Message code, payload
 * holds the object that a case casts, and arg1 and arg2 hold ints such as a dialog slot or a flag
 * id. Every constructor sets pending true, and the handler's finally block sets it false once the
 * case has run.
 */
package be.landavik.advm;

// ------- メッセージ構造体 ------------------------------------

public class GameMessage {
	public GameState game;
	public advmActivity activity;
	public int what;
	public boolean pending = false;
	public Object payload = null;
	public int arg1 = 0;
	public int arg2 = 0;
	public GameMessage( advmActivity activity, GameState game, int what ) {
		this.activity = activity;
		this.game = game;
		this.what = what;
		this.pending = true;
     }
	public GameMessage( advmActivity activity, GameState game, int what, int arg1 ) {
		this.activity = activity;
		this.game = game;
		this.what = what;
		this.arg1 = arg1;
		this.pending = true;
    }
    public GameMessage( advmActivity activity, GameState game, int what, int arg1, int arg2 ) {
		this.activity = activity;
		this.game = game;
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.pending = true;
     }
	public GameMessage( advmActivity activity, GameState game, int what, Object payload ) {
		this.activity = activity;
		this.game = game;
		this.what = what;
		this.payload = payload;
		this.pending = true;
     }
	public GameMessage( advmActivity activity, GameState game, int what, Object payload, int arg1 ) {
		this.activity = activity;
		this.game = game;
		this.what = what;
		this.payload = payload;
		this.arg1 = arg1;
		this.pending = true;
     }
}
