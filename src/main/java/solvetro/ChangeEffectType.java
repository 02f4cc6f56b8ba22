/*
 * Lists the scene change effects, each with a Japanese label and a description that may contain
 * <br> line breaks; toString returns the label, so lists and combo boxes display it.
 */
package solvetro;

//シーン切り替えエフェクト
public enum ChangeEffectType {
	NORMAL("なし",
		"アニメーションせずに、すぐに次のシーンに切り替わります。"),
	FADE("フェード",
		"まず現在のシーンがフェードアウトし、黒画面になります。<br>その後、次のシーンがフェードインします。"),
	TRANSITION("トランジション",
		"ルール画像によって様々な視覚効果を得られます。");
		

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
	ChangeEffectType(final String name, final String description) {
		if (name != null) {
			this.name = name;
		} else {
			// A null label falls back to the constant's identifier, such as FADE.
			this.name = this.name();
		}
		this.description = description;
	}
	
}
