final class VerificationSuccessHandler implements ShopCallback
{
	public final void onResult(byte rankType, byte paramByte, String paramString)
	{
		// The result text is stored as the download code before the persistent popup.
		ScoreUploader.saveDownloadCode(paramString);
		PopupDialog.showInfoPersistent("恭喜您成功通过验证！请尽情享受游戏的乐趣吧！（丧尸危机2官方论坛：wap.forum.example）");
	}
}
