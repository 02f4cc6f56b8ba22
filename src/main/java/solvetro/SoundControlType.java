/*
 * Lists the BGM actions a scene can take, each with a display name and a description; toString
 * returns the display name, which the combo box in the main window shows.
 */
package solvetro;

//BGMの制御方法
public enum SoundControlType {
	NONE("なし",
		"BGMをそのまま続けます。"),
	PLAY("再生",
		"BGMを最初から再生します。"),
	STOP("停止",
		"BGMを停止します。"),
	VOLUME("音量変更",
		"再生中のBGMの音量を変更します。"),
	FADE_IN("フェードイン",
		"BGMを最初から再生し、音量を0から徐々に上げます。"),
	FADE_OUT("フェードアウト",
		"再生中のBGMの音量を徐々に下げ、シーンの終わりで停止します。");
		

	//定数の名前
	private String name;
	public String getName() {
		return name;
	}

	//定数の説明テキスト
	private String description;
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	
	//コンストラクタ
	SoundControlType(final String name, final String description) {
		this.name = name;
		this.description = description;
	}
	
}
