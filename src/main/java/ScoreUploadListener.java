/*
 * Receives network results for the score feature as a NetConfig callback, given a response code, a
 * status and a message string. When a best-score reply is good enough, it builds a binary POST
 * with request id 14 from ScoreUploader's credentials, mode, score, cid and token. That POST's
 * callback is the uploader's connection listener, so its reply comes back through onResult. Each
 * outcome reaches the uploader through forwardResult as a kind byte and an outcome byte. Outcome 0
 * means success and 3 means failure, and 4 and 5 are used only for code 16.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class ScoreUploadListener
        extends NetConfig
{
    private final ScoreUploader uploader;

    /**
     * The byte argument is unused; the package-level constructor below passes 0.
     */
    private ScoreUploadListener(ScoreUploader uploader, byte ignored)
    {
        this.uploader = uploader;
    }

    /**
     * Code 9 returns the stored best score; a new score is uploaded only when it is
     * strictly higher. Codes 14, 8 and 16 forward their status as result kinds 0, 1 and 2.
     */
    public final void onResult(int responseCode, int status, String paramString)
    {
    	if(responseCode == 9)
    	{
    		// A failed best-score query is reported as outcome 3, carrying the server's message.
    		if (status != 0)
	        {
	            ScoreUploader.forwardResult(this.uploader, (byte) 0, (byte) 3, paramString);
	            return;
	        }

    		int oldScore = 0;
	        try
	        {
	            // If parsing fails, oldScore stays 0; for example, "abc" means any positive score
	            // is uploaded.
	            oldScore = ArrayUtil.parseInt(paramString);
	        }

	        catch(Exception e)
	        {
	            System.out.println("返回积分异常，字符串无法转换为数字：" + paramString);
	        }

	        // Equal scores are rejected too: a score of 500 against a stored 500 yields the
	        // outcome-3 message.
	        if (ScoreUploader.getScore(this.uploader) <= oldScore)
			{
				ScoreUploader.forwardResult(this.uploader, (byte) 0, (byte) 3, "当前挑战积分" + ScoreUploader.getScore(this.uploader) + "，未高于您之前的最高积分" + oldScore + "，无法上传");
			    return;
			}

	        String cid;
	        // cid is read from the application property and falls back to "00" when that property
	        // is absent.
	        if ((cid = Main.instance.getAppProperty("cid")) == null)
	        {
	            cid = "00";
	        }

	        String format = "070";
	        ScoreUploadListener connection = ScoreUploader.getConnection(this.uploader);
	        // The new task is stored in connection.request, replacing any earlier request held
	        // there.
	        HttpPostTask uploadScoreRequest = connection.request = new HttpPostTask(connection);
	        String username = ScoreUploader.getUsername();
	        String password = ScoreUploader.getPassword();
	        int mode = ScoreUploader.getMode(this.uploader);
	        int score = ScoreUploader.getScore(this.uploader);
	        String token = ScoreUploader.getToken(this.uploader);
	        // Sent as a 4-byte int at the end of the body.
	        int canFetch = 1;

	        uploadScoreRequest.callback = connection;
	        uploadScoreRequest.requestId = 14;
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bos);
	        try
	        {
	            // Field order and sizes make up the request body for id 14; mode is written as a
	            // single byte, so only its low 8 bits are sent.
	            dos.writeShort(uploadScoreRequest.requestId);
	            dos.writeUTF(username);
	            dos.writeUTF(password);
	            dos.writeUTF(format);
	            dos.writeByte(mode);
	            dos.writeInt(score);
	            dos.writeUTF(ArrayUtil.urlEncode(cid));
	            dos.writeUTF(ArrayUtil.urlEncode(token));
	            dos.writeInt(canFetch);

	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Built after the catch, so whatever fields were written before an IOException are
	        // still sent.
	        uploadScoreRequest.payload = bos.toByteArray();
	        uploadScoreRequest.send();
    	}

    	else if(responseCode == 14)
    	{
    		if (status == 0)
		        ScoreUploader.forwardResult(this.uploader, (byte) 0, (byte) 0, paramString);
    		else
    			ScoreUploader.forwardResult(this.uploader, (byte) 0, (byte) 3, paramString);

    	}

    	else if(responseCode == 8)
    	{
    		if (status == 0)
    			ScoreUploader.forwardResult(this.uploader, (byte) 1, (byte) 0, paramString);
    		else
				ScoreUploader.forwardResult(this.uploader, (byte) 1, (byte) 3, paramString);
    	}

    	else if (responseCode == 16)
        {
    		if (status == 0)
            {
                ScoreUploader.forwardResult(this.uploader, (byte) 2, (byte) 0, paramString);
            }

            else
            {
                // For code 16, status 2 maps to outcome 4, status 1 to outcome 5, and any other
                // nonzero status to outcome 3.
                if (status == 2)
                {
                    ScoreUploader.forwardResult(this.uploader, (byte) 2, (byte) 4, paramString);
                    return;
                }

                if (status == 1)
                {
                    ScoreUploader.forwardResult(this.uploader, (byte) 2, (byte) 5, paramString);
                    return;
                }

                else
                {
                    ScoreUploader.forwardResult(this.uploader, (byte) 2, (byte) 3, paramString);
                    return;
                }
            }
        }
    }

	ScoreUploadListener(ScoreUploader uploader) {
		this(uploader, (byte) 0);
	}

}
