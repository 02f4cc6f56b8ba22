/*
 * Lists the ways an image can be fitted to the video size, each with a Japanese label and a
 * description that may contain <br> line breaks; toString returns the label, so UI lists show it.
 */
package solvetro;

//画像の自動リサイズ方式
public enum AutoResizeType {
	DISABLE("無効",
		"サイズを変更せず、そのまま表示します。<br>位置は中央揃えです。"),
	NORMAL("フィット",
		"動画のサイズにぴったり合うように、画像のサイズを変更します。"),
	ASPECT_RATIO_HOLD("アスペクト比維持",
		"画像の「幅：高さ」の比率を保ったまま、画像全体が動画のサイズに収まるように、サイズを変更します。");
		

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
	AutoResizeType(final String name, final String description) {
		if (name != null) {
			this.name = name;
		} else {
			// A null label falls back to the constant's identifier, such as NORMAL.
			this.name = this.name();
		}
		this.description = description;
	}
	
}
