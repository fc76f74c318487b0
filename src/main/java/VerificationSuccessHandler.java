final class VerificationSuccessHandler implements ShopCallback
{
	public final void onResult(byte rankType, byte paramByte, String paramString)
	{
		// Only an accepted download verification (kind 2, code 0) is stored as the download code.
		// A refusal, a Back press or a score-upload result only shows its text. A verification's
		// script waits for its popup to close, for a refusal as for the success.
		if (rankType != 2 || paramByte != 0)
		{
			if (rankType == 2)
				PopupDialog.showInfoPersistent(paramString);
			else
				PopupDialog.showInfo(paramString);
			return;
		}
		ScoreUploader.saveDownloadCode(paramString);
		PopupDialog.showInfoPersistent("恭喜您成功通过验证！请尽情享受游戏的乐趣吧！（丧尸危机2官方论坛：wap.forum.example）");
	}
}
