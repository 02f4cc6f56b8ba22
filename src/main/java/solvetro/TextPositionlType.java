/*
 * Declares one constant only, HIDE.
 */
package solvetro;

//テキストの表示位置(テキストはまだ描画されないので、非表示のみ)
public enum TextPositionlType {
	HIDE
}
