/*
 * Reads four application descriptor properties into public fields, publishes itself in a static
 * field for other code, and creates the game canvas once during construction. destroyApp shuts the
 * canvas down before reporting the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戯用MIDlet
 */
public class Main extends MIDlet {

	public String	sendPhone;
	public String	sendText;
	public String	sendPrice;
	public String	wapLink;

	public	static	Main		midlet	= null;	//	ミッドレットオブジェクト
	public	static	GameCanvas	game	= null;	//	遊戯用カンヴァス

	/**
	 * コンストラクタ
	 */
	public Main() {
		super();

		// A missing property becomes an empty string, so readers of these three fields need no
		// null check; only wapLink may stay null.
		if ((sendPhone = getAppProperty("Short-Number")) == null) {
			sendPhone = "";
		}
		if ((sendText = getAppProperty("Code")) == null) {
			sendText = "";
		}
		if ((sendPrice = getAppProperty("Payment-Text")) == null) {
			sendPrice = "";
		}
		wapLink = getAppProperty("WAP-Link");

		midlet = this;		//	このオブジェクトをアクセサで使えるようにする
		Display.getDisplay(this);
		game = new GameCanvas();
	}

	/**
	 * アプリケーションの開始。
	 * アプリケーションが一時停止状態から再開された時やアプリケーションの開始時に呼ばれる
	 */
	public void startApp () {}

	/**
	 * アプリケーションの一時停止。
	 * 実行中にアラームが鳴る等別のアプリケーションにフォーカスが移った場合など
	 */
	public void pauseApp () {}

	/**
	 * アプリケーションの終了。
	 */
	public void destroyApp (boolean unconditional) {
		game.shutdown();
		notifyDestroyed();
	}
}
