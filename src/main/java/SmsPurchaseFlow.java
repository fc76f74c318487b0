/*
 * Runs an SMS-billed in-game purchase as a screen-by-screen state machine. startPurchase picks the
 * first step, showStep draws that step's text and buttons into the Layout and records it in state,
 * and actionPerformed reads state to decide what each button press does next. Messages go out
 * through BackgroundCall.sendSms with this object as the callback, so onStatus moves to the next
 * message, finishes the purchase, or shows an error step. Channel definitions come from a gate
 * config text that is cached, then read from a record store, then from a bundled resource, and are
 * chosen by the province label taken from the SMS centre number. Record stores keep per-item send
 * progress, the daily promotion counters and the date of the last promotion fetch, and static
 * package helpers let other classes read and set the private state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// 短信购买流程控制器，管理省份判断、通道配置、免费赠送等购买逻辑
public final class SmsPurchaseFlow implements StatusListener, ActionListener {

    /**
     * Step currently on screen. Only showStep sets it, and actionPerformed reads it, so every
     * button press is handled against the last step drawn.
     */
    private byte state;
    private String groupId;
    private String channelId;
    private String serverId;
    private String productId;
    /**
     * Cleared when the net application property is "0". isFirstToday then returns false, so the
     * daily online offer step is never shown.
     */
    private boolean netEnabled = true;
    /**
     * When the freePay property parses as true, startPurchase grants the item at once, with no
     * screen and no SMS.
     */
    private boolean freePay;
    /**
     * Channel type from 1 to 4, read from the selected gate section; a 0 in the config becomes 1.
     * Types 3 and 4 send a free request message before the paid ones.
     */
    private byte mode;
    /**
     * Cost passed to startPurchase. loadGateConfig multiplies values below 100 by 100 before
     * dividing by a channel price.
     */
    private short price;
    /**
     * Item code the purchase was started for. It keys the saved send progress and is passed to the
     * listener's onMessage on success.
     */
    private String selectedNumber;
    private String itemName;
    /**
     * Raw gate config text. loadGateConfig loads it lazily, and setGate can replace it.
     */
    private String gateConfig;
    private String smscNumber;
    private String province;
    /**
     * Only written and read through setSending and isSending.
     */
    private boolean sending;
    private String promoText;
    /**
     * Mode 2 command per message. Unlike cmdList, these are sent without cmdSuffix.
     */
    private String[] cmds;
    /**
     * Built in startPurchase from the group, channel and product ids, the item code, the suffix
     * and the optional server id. It is appended to commands in mode 1 and to the first request in
     * modes 3 and 4.
     */
    private String cmdSuffix;
    /**
     * Counts retries started from step 5. Once it is above zero, step 5 shows the "retry failed"
     * text instead of the first failure text.
     */
    private int retryCount;
    /**
     * Parallel to sentCounts: the item code at index i has sentCounts[i] messages already sent.
     * Both arrays are persisted together in the sendtimes store.
     */
    private String[] sentNumbers;
    private byte[] sentCounts;
    /**
     * First request command for modes 3 and 4. It is sent with cmdSuffix to firstNumber, and its
     * screen text is firstMsg.
     */
    private String firstCmd;
    private String firstNumber;
    private String firstMsg;
    /**
     * Mode 3 flag. While it is false, OK sends the free request. Once markFreeSms sets it, OK
     * sends the paid messages of cmdList.
     */
    private boolean freeSms;
    /**
     * Static wait before the delayed task runs in modes 3 and 4. A positive delay value in a gate
     * section overwrites it for all later purchases.
     */
    private static int retryDelayMs = 3000;
    /**
     * cmdList, numberList and msgList are parallel, with one entry per message to send.
     * loadGateConfig clears them all first, so a null numberList means no channel was loaded.
     */
    private String[] cmdList;
    private String[] numberList;
    private String[] msgList;
    /**
     * Index of the next message to send. It is a byte, so the stored progress and the screen
     * counts stay within byte range.
     */
    private byte sentIndex;
    /**
     * Price of one paid message in modes 3 and 4. Screens divide it by 100 to show 元.
     */
    private int unitPrice;
    /**
     * Mode 4 counterpart of freeSms. onStatus clears it after each paid message except the last,
     * so the free request is sent again before the next paid one.
     */
    private boolean paidFlag;
    /**
     * The daily "buy N get M" promotion is held in four counters: buy count, gift count, purchases
     * counted so far and gifts given so far. They are stored as four bytes in the handselRecord
     * store.
     */
    private int promoBuyCount;
    private int promoGiftCount;
    private int promoBought;
    private int promoGiven;
    /**
     * Gate ids allowed for the current province. A completed purchase moves gateIndex to the next
     * id, wrapping to 0.
     */
    private int[] gateIds;
    /**
     * Static, so every instance shares the rotation position.
     */
    private static int gateIndex;
    private String gateStoreName = "gateinfoex";
    private String sentStoreName = "sendtimes";
    /**
     * Caller's listener. It gets onMessage(item code) when the item is granted, and onStatus with
     * 0 for success or 1 with a reason text when the user leaves.
     */
    private StatusListener listener;
    /**
     * Created when the user joins the offer or retries from step 4. A retry from step 5 reuses it.
     */
    private LotteryListener smsSender;
    private Layout midlet;
    private TextBlock dialog;
    /**
     * Each row holds a label followed by one or more substrings. resolveOperator scans the rows in
     * order and takes the label of the first row with a substring contained in the SMS centre
     * number. A substring listed under two rows therefore resolves to the earlier row.
     */
    private static String[][] operatorPrefixes = {
        {"联通", "86130"}, {"北京", "1380010"}, {"天津", "1380022"},
        {"河北", "1380031", "1380033"}, {"山西", "1380035", "1380034"},
        {"内蒙古", "1380047", "1380048"}, {"辽宁", "1380024", "1380041", "1380042"},
        {"吉林", "1380043"}, {"黑龙江", "1380045"}, {"上海", "1380021", "1380024"},
        {"江苏", "1380051", "1380025", "1380052"}, {"浙江", "1380057", "1380058"},
        {"安徽", "1380055", "1380056"}, {"福建", "1380059"}, {"江西", "1380079", "1380070"},
        {"山东", "1380053", "1380063", "1380054"}, {"河南", "1380037", "1380039"},
        {"湖北", "1380027", "1380071", "1380072"}, {"湖南", "1380073", "1380074"},
        {"广东", "1380020", "1380075", "1380076", "1380066"}, {"广西", "1380077"},
        {"海南", "1380089"}, {"重庆", "1380023"}, {"四川", "1380028", "1380081", "1380082", "1380083"},
        {"贵州", "1380085"}, {"云南", "1380087", "1380088"}, {"陕西", "1380029", "1380091"},
        {"甘肃", "1380093", "1380094"}, {"青海", "1380097"}, {"宁夏", "1380095"},
        {"新疆", "1380099", "1380090"}
    };

    /**
     * Reads ids from the application properties. A missing or empty cid, gid or pid falls back to
     * a fixed default, but sid may stay null, in which case startPurchase appends nothing for it.
     */
    public SmsPurchaseFlow(Layout midlet) {
        this.midlet = midlet;
        channelId = midlet.getMidlet().getAppProperty("cid");
        serverId = midlet.getMidlet().getAppProperty("sid");
        groupId = midlet.getMidlet().getAppProperty("gid");
        productId = midlet.getMidlet().getAppProperty("pid");
        if (channelId == null || channelId.equals("")) {
            channelId = "18";
        }
        if (groupId == null || groupId.equals("")) {
            groupId = "100";
        }
        if (productId == null || productId.equals("")) {
            productId = "01";
        }
        String appProperty;
        // Only the exact value "0" turns the online offer off; any other value, or no property,
        // leaves it on.
        if ((appProperty = midlet.getMidlet().getAppProperty("net")) != null && appProperty.equals("0")) {
            System.out.println("无联网优惠版本");
            netEnabled = false;
        }
        String freePayProp;
        if ((freePayProp = midlet.getMidlet().getAppProperty("freePay")) != null) {
            freePay = ArrayUtil.parseBoolean(freePayProp);
        }
        // Send progress is loaded once here so that findSentCount can resume an interrupted
        // purchase from the first call.
        loadSentRecords();
    }

    // 显示购买流程中的一个步骤界面
    private void showStep(byte step) {
        // The step is stored before any early return, so even step 0 updates state.
        state = step;
        // The old dialog is removed first, so each step shows exactly one TextBlock.
        midlet.clear();
        StringBuffer buffer = new StringBuffer();
        // Step 0 leaves the screen empty and only resets the buttons. It is shown when a purchase
        // ends, just before the listener is notified.
        if (step == 0) {
            midlet.setButtonTexts("确定", "返回");
            return;
        }
        if (step == 13) {
            // Step 13 offers the free gift item. Continue grants it without sending an SMS.
            buffer.append(new StringBuffer().append("您参加了今天买").append(promoBuyCount).append("送").append(promoGiftCount).append("的优惠活动，之前已购买了").append(promoBought).append("条计费点，因此本条计费点免费，按继续直接免费获得。").toString());
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("继续", "返回");
            return;
        }
        if (step == 12) {
            // Step 12 is reached when resolveOperator fails. Only a back button is offered.
            buffer.append("手机没插SIM卡或无信号，无法继续购买。");
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("", "返回");
            return;
        }
        if (step == 1) {
            // Step 1 is the once-a-day online offer, with join and decline buttons.
            buffer.append("尊敬的玩家！您有每天一次的联网优惠活动(使用网络流量不到1K)，可获得当天的购买优惠奖励(省25%的费用)，节假日或新游戏上市时会有更大优惠(省33%的费用)，切勿错过！");
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("参加", "弃权");
            return;
        }
        if (step == 2) {
            // promoText is supplied from outside through setPromoText. Only a continue button is
            // offered, so the user cannot back out here.
            buffer.append(promoText);
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("继续", "");
            return;
        }
        if (step == 3) {
            // Step 3 waits for the order request. Back moves to step 4 but does not stop the
            // request.
            buffer.append("正在获取优惠活动中，请稍等...");
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("", "返回");
            return;
        }
        if (step == 4) {
            buffer.append("获取优惠活动过程未完成，按“返回”继续抽奖，按“下一步”放弃抽奖继续下一步购买流程。");
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("下一步", "返回");
            return;
        }
        if (step == 5) {
            // retryCount above zero means a retry from step 5 has already been made, so the text
            // changes to the "retry failed" version.
            if (retryCount > 0) {
                buffer.append("重试失败，可能因为网络权限暂时被禁，下一次进入游戏可以恢复，按“下一步”放弃优惠活动继续下一步购买流程。");
            } else {
                buffer.append("网络获取优惠活动失败，按“重试”重新获取优惠活动，按“下一步”放弃优惠活动继续下一步购买流程。");
            }
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("下一步", "重试");
            return;
        }
        // Step 6 confirms the next message. Its text depends on the mode, on sentIndex, and on
        // whether the free request step is done.
        if (step == 6) {
            if (mode == 2) {
                // Mode 2 shows only the item name and the channel's message text for the current
                // index.
                if (sentIndex < numberList.length) {
                    buffer.append(new StringBuffer().append(itemName).append("\n \n").append(msgList[sentIndex]).toString());
                }
            } else if (msgList != null) {
                if (mode == 1) {
                    if (sentIndex < numberList.length) {
                        buffer.append(new StringBuffer().append(itemName).append("(不含通信费)").toString());
                        // Example: with 3 messages and sentIndex 1, the text reads sent 1, 2 still
                        // to send, confirm message 2.
                        buffer.append(new StringBuffer().append("\n \n需发送").append(msgList.length).append("条短信，您已发送").append(sentIndex).append("条，还需发送").append(msgList.length - sentIndex).append("条，请点击确认第").append(sentIndex + 1).append("条。").toString());
                        // The promotion hint is shown only before the first message. The number
                        // still to buy is the buy count minus the purchases counted, e.g. buy 3
                        // with 1 counted gives 2.
                        if (sentIndex == 0 && promoBuyCount > 0 && promoGiftCount > 0) {
                            buffer.append(new StringBuffer().append("\n您参加了今天买").append(promoBuyCount).append("送").append(promoGiftCount).append("的优惠活动，再购买").append(promoBuyCount - promoBought).append("条计费点即可获得免费的").append(promoGiftCount).append("条计费点。").toString());
                        }
                        buffer.append(new StringBuffer().append("\n").append(msgList[sentIndex]).toString());
                    } else {
                        buffer.append(new StringBuffer().append(itemName).append("(不含通信费)").toString());
                        buffer.append(new StringBuffer().append("\n \n您已发送").append(sentIndex).append("条,付费成功").toString());
                    }
                } else if (mode == 3) {
                    if (!freeSms) {
                        // Mode 3 before the free request shows the item, the first message text
                        // and the optional promotion line.
                        buffer.append(new StringBuffer().append(itemName).append("(不含通信费)").append("\n \n").append(firstMsg).append("\n").append((promoBuyCount > 0) && (promoGiftCount > 0) ? new StringBuffer().append("您参加了今天买").append(promoBuyCount).append("送").append(promoGiftCount).append("的优惠活动，再购买").append(promoBuyCount - promoBought).append("条计费点即可获得免费的").append(promoGiftCount).append("条计费点。\n").toString() : "").toString());
                    } else if (sentIndex == 0) {
                        buffer.append(new StringBuffer().append("免费的申请购买短信发送成功，现在需要发送").append(msgList.length).append("条付费短信。请点击确认发送第1条。\n").append(msgList[sentIndex]).toString());
                    } else if (msgList.length - sentIndex <= 0) {
                        buffer.append(new StringBuffer().append("您已成功发送").append(sentIndex).append("条付费短信,付费成功").toString());
                    } else {
                        buffer.append(new StringBuffer().append("您已成功发送").append(sentIndex).append("条,还需发送").append(msgList.length - sentIndex).append("条,请点击确认第").append(sentIndex + 1).append("条。\n").append(msgList[sentIndex]).toString());
                    }
                } else if (mode == 4) {
                    if (!paidFlag) {
                        if (sentIndex == 0) {
                            buffer.append(new StringBuffer().append(itemName).append("(不含通信费)").append("\n \n").append(firstMsg).append("\n").append((promoBuyCount > 0) && (promoGiftCount > 0) ? new StringBuffer().append("您参加了今天买").append(promoBuyCount).append("送").append(promoGiftCount).append("的优惠活动，再购买").append(promoBuyCount - promoBought).append("条计费点即可获得免费的").append(promoGiftCount).append("条计费点。\n").toString() : "").toString());
                        } else {
                            // Example: unitPrice 200, sentIndex 1 and 3 messages show 2元 paid and
                            // 4元 still due. Integer division drops fractions, so a unitPrice of
                            // 150 shows 1元 for one message.
                            buffer.append(new StringBuffer().append(firstMsg).append("\n").append("您已成功支付").append(unitPrice * sentIndex / 100).append("元，还需支付").append(((msgList.length - sentIndex) * unitPrice) / 100).append("元。").toString());
                        }
                    } else if (sentIndex == 0) {
                        // Shown in mode 4 once the free request is confirmed, asking for the paid
                        // message at sentIndex.
                        buffer.append(new StringBuffer().append("免费的申请购买短信发送成功，现在需要发送1条付费短信。\n").append(msgList[sentIndex]).toString());
                    } else if (msgList.length - sentIndex <= 0) {
                        buffer.append("您已成功发送付费短信,付费成功");
                    } else {
                        buffer.append(new StringBuffer().append("免费的申请购买短信发送成功，现在需要发送1条付费短信。\n").append(msgList[sentIndex]).toString());
                    }
                }
            }
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("确定", "返回");
            return;
        } else if (step == 8) {
            // Step 8 is the exit confirmation. It tells the user how much was paid so that
            // progress can be resumed later.
            if (sentIndex > 0) {
                if ((mode == 3) || (mode == 4)) {
                    // Modes 3 and 4 report amounts through unitPrice; the other modes report
                    // message counts.
                    buffer.append(new StringBuffer().append("您已支付了").append((unitPrice * sentIndex) / 100).append("元，还需支付").append(((msgList.length - sentIndex) * unitPrice) / 100).append("元才能完成此次购买，如果中途退出，下次可继续发送后面未发送的购买短信。").toString());
                } else {
                    buffer.append(new StringBuffer().append("您已发送了").append(sentIndex).append("条，如果中途退出，下次可继续发送后面未发送的短信。").toString());
                }
            } else {
                buffer.append("您还未完成付费，请不要退出。按“返回”继续购买，按“退出”退出购买。");
            }
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("退出", "返回");
            return;
        } else if (step == 7) {
            // Step 7 is shown while a message is sending. It has empty buttons, so the next change
            // comes from onStatus.
            if ((mode == 1) || (mode == 2)) {
                buffer.append(new StringBuffer().append("正在发送短信，请不要退出，以免重复扣费!如有收到外部短信，不需要去回复。\n正在发送第").append(sentIndex + 1).append("条短信...").toString());
            } else if (mode == 3) {
                if (!freeSms) {
                    buffer.append("正在发送申请购买短信(本条免费),请稍等...\n如有收到外部短信，不需要去回复。");
                } else {
                    buffer.append(new StringBuffer().append("正在发送短信，请不要退出，以免重复扣费!如有收到外部短信，不需要去回复。\n正在发送第").append(sentIndex + 1).append("条付费短信...").toString());
                }
            } else if (mode == 4) {
                if (!paidFlag) {
                    buffer.append("正在发送申请购买短信(本条免费),请稍等...\n如有收到外部短信，不需要去回复。");
                } else {
                    buffer.append(new StringBuffer().append("正在发送短信，请不要退出，以免重复扣费!如有收到外部短信，不需要去回复。\n正在发送第").append(sentIndex + 1).append("条付费短信...").toString());
                }
            }
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("", "");
            return;
        } else if (step == 9) {
            // The success text has two wordings, chosen by the Layout's isShowLogo.
            if (midlet.isShowLogo()) {
                buffer.append("恭喜你购买成功,感谢您对星海游戏的支持！按“返回”回到游戏享受更多精彩内容。");
            } else {
                buffer.append("恭喜你购买成功,感谢您对我们游戏的支持！按“返回”回到游戏享受更多精彩内容。");
            }
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("", "返回");
            return;
        } else if (step == 10) {
            // onStatus shows step 10 for code 2 and step 11 for any other failure. Both return to
            // step 6 on back.
            buffer.append("短信未发送成功，请检查游戏的短信发送权限是否被禁用。");
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("", "返回");
            return;
        } else if (step == 11) {
            buffer.append("短信发送失败，请检查手机的短信功能是否正确设置，返回重试。");
            dialog = new TextBlock(buffer.toString(), "\n");
            midlet.addItem(dialog);
            midlet.setButtonTexts("", "返回");
            return;
        }
    }

    /**
     * Dispatches each button press by the current step; only the OK and back buttons of the Layout
     * are compared. A press that fits no branch for the current step does nothing.
     */
    public final void actionPerformed(Widget widget) {
        if (state == 13) {
            // Grants the gift item through the listener without any SMS, then shows success. The
            // promotion counters are updated when success is dismissed.
            if (widget.equals(midlet.getOkButton())) {
                try {
                    // An exception from the listener is caught and printed, so the success step is
                    // still shown.
                    listener.onMessage(selectedNumber);
                } catch (Exception e) {
                    System.out.println("saveBuyInfo抛异常");
                    e.printStackTrace();
                }
                showStep((byte) 9);
                return;
            } else if (widget.equals(midlet.getBackButton())) {
                showStep((byte) 0);
                // Code 1 with a reason text reports that the user left without paying.
                listener.onStatus(1, "用户退出付费");
                return;
            }
        } else if (state == 12) {
            if (widget.equals(midlet.getBackButton())) {
                showStep((byte) 0);
                listener.onStatus(1, "无SIM卡");
                return;
            }
        } else if (state == 1) {
            if (widget.equals(midlet.getOkButton())) {
                // Joining shows the waiting step and starts a new order request with this object
                // as its listener. The next step is set outside this class.
                showStep((byte) 3);
                smsSender = new LotteryListener(this);
                smsSender.sendOrder(groupId, channelId, price);
                return;
            } else if (widget.equals(midlet.getBackButton())) {
                // Declining skips the offer. Channels are loaded, sentIndex resumes from saved
                // progress, and today's promotion is checked for a due gift.
                loadGateConfig(price);
                sentIndex = (byte) findSentCount(selectedNumber);
                loadHandselRecord();
                // This branch tests purchases counted >= buy count, while the other entry points
                // test equality.
                if ((promoBuyCount > 0) && (promoGiftCount > 0) && (promoBought >= promoBuyCount) && (promoGiven < promoGiftCount)) {
                    showStep((byte) 13);
                    return;
                }
                showStep((byte) 6);
                return;
            }
        } else if (state == 2) {
            if (widget.equals(midlet.getOkButton())) {
                // Continue after the promotion text does not reload handselRecord, so promotion
                // counters set through the static setters keep their values.
                loadGateConfig(price);
                sentIndex = (byte) findSentCount(selectedNumber);
                showStep((byte) 6);
                return;
            }
        } else if (state == 3) {
            if (widget.equals(midlet.getBackButton())) {
                // Leaving the wait only changes the screen; no call cancels the order request.
                showStep((byte) 4);
                return;
            }
        } else if (state == 4) {
            if (widget.equals(midlet.getOkButton())) {
                // "Next" in step 4 gives up the offer. If no channel could be loaded, numberList
                // stays null and step 11 is shown.
                loadGateConfig(price);
                sentIndex = (byte) findSentCount(selectedNumber);
                if (numberList != null) {
                    loadHandselRecord();
                    if ((promoBuyCount > 0) && (promoGiftCount > 0) && (promoBought == promoBuyCount) && (promoGiven < promoGiftCount)) {
                        showStep((byte) 13);
                        return;
                    }
                    showStep((byte) 6);
                    return;
                }
                showStep((byte) 11);
                return;
            } else if (widget.equals(midlet.getBackButton())) {
                showStep((byte) 3);
                // Back in step 4 retries the wait with a fresh LotteryListener.
                smsSender = new LotteryListener(this);
                smsSender.sendOrder(groupId, channelId, price);
                return;
            }
        } else if (state == 5) {
            if (widget.equals(midlet.getOkButton())) {
                loadGateConfig(price);
                sentIndex = (byte) findSentCount(selectedNumber);
                if (numberList != null) {
                    loadHandselRecord();
                    if ((promoBuyCount > 0) && (promoGiftCount > 0) && (promoBought == promoBuyCount) && (promoGiven < promoGiftCount)) {
                        showStep((byte) 13);
                        return;
                    }
                    showStep((byte) 6);
                    return;
                }
                showStep((byte) 11);
                return;
            } else if (widget.equals(midlet.getBackButton())) {
                showStep((byte) 3);
                // Retry from step 5 counts the attempt and reuses the existing smsSender for a new
                // sendOrder.
                retryCount++;
                smsSender.sendOrder(groupId, channelId, price);
                return;
            }
        } else if (state == 6) {
            if (widget.equals(midlet.getOkButton())) {
                // The user must scroll through the whole text before OK sends anything.
                if (!midlet.isAtEnd()) {
                    midlet.showDialog("请按下浏览完内容再确定");
                    return;
                }
                // The sending step is drawn before the send call, so the waiting screen is up when
                // onStatus arrives.
                showStep((byte) 7);
                if (mode == 1) {
                    // Mode 1 sends the command at sentIndex plus cmdSuffix to the number at the
                    // same index.
                    BackgroundCall.sendSms(new StringBuffer().append(cmdList[sentIndex]).append(cmdSuffix).toString(), numberList[sentIndex], this);
                    return;
                } else if (mode == 2) {
                    // Mode 2 sends the command from cmds without the suffix.
                    BackgroundCall.sendSms(cmds[sentIndex], numberList[sentIndex], this);
                    return;
                } else if (mode == 3) {
                    if (!freeSms) {
                        // Mode 3 sends the free first request until freeSms is set, then the paid
                        // commands without the suffix.
                        BackgroundCall.sendSms(new StringBuffer().append(firstCmd).append(cmdSuffix).toString(), firstNumber, this);
                        return;
                    } else {
                        BackgroundCall.sendSms(cmdList[sentIndex], numberList[sentIndex], this);
                        return;
                    }
                } else if (mode == 4) {
                    if (!paidFlag) {
                        // Mode 4 sends the free first request until paidFlag is set, then the paid
                        // command with the suffix.
                        BackgroundCall.sendSms(new StringBuffer().append(firstCmd).append(cmdSuffix).toString(), firstNumber, this);
                        return;
                    } else {
                        BackgroundCall.sendSms(new StringBuffer().append(cmdList[sentIndex]).append(cmdSuffix).toString(), numberList[sentIndex], this);
                        return;
                    }
                }
            } else if (widget.equals(midlet.getBackButton())) {
                // Back from confirmation asks whether to leave, rather than leaving at once.
                showStep((byte) 8);
                return;
            }
        } else if (state == 8) {
            if (widget.equals(midlet.getOkButton())) {
                // Progress is kept only if a message was already sent, so a later startPurchase
                // for the same item resumes at sentIndex.
                if (sentIndex > 0) {
                    saveSentCount(selectedNumber, sentIndex);
                }
                showStep((byte) 0);
                listener.onStatus(1, "用户退出付费");
                return;
            } else if (widget.equals(midlet.getBackButton())) {
                // Back from the exit question returns to the confirmation for the same message.
                showStep((byte) 6);
                return;
            }
        } else if (state == 9) {
            if (widget.equals(midlet.getBackButton())) {
                // Success sets the item's progress to 0, so the next purchase of it starts from
                // the first message.
                saveSentCount(selectedNumber, 0);
                // Example with buy 3, get 1: purchases 1 to 3 raise the count to 3, the fourth
                // start shows step 13, and dismissing that success raises gifts to 1, which
                // reaches the gift count and resets both counters to 0.
                if ((promoBuyCount > 0) && (promoGiftCount > 0)) {
                    if (promoBought < promoBuyCount) {
                        ++promoBought;
                    } else if (promoBought >= promoBuyCount) {
                        if (promoGiven < promoGiftCount) {
                            ++promoGiven;
                        }
                        if (promoGiven >= promoGiftCount) {
                            promoBought = 0;
                            promoGiven = 0;
                        }
                    }
                    // Counters are written back only when a promotion is active.
                    saveHandselRecord();
                }
                showStep((byte) 0);
                listener.onStatus(0, "");
                return;
            }
        } else if ((state == 10) || (state == 11)) {
            if (widget.equals(midlet.getBackButton())) {
                // Both error steps return to the confirmation so the same message can be sent
                // again.
                showStep((byte) 6);
                return;
            }
        }
    }

    // 启动购买流程
    public final void startPurchase(int cost, String number, String suffix, String itemName, StatusListener listener) {
        // In freePay mode the listener is not stored and no step is shown.
        if (freePay) {
            listener.onMessage(number);
            listener.onStatus(0, "");
            return;
        }
        this.listener = listener;
        // Both free-request flags are cleared so each purchase starts with the free request in
        // modes 3 and 4.
        freeSms = false;
        paidFlag = false;
        // resolveOperator returns false only when reading the SMS centre property throws; that
        // case shows step 12.
        if (resolveOperator()) {
            mode = 1;
            price = (short) cost;
            this.itemName = itemName;
            // A null suffix becomes "00" before it is placed in cmdSuffix.
            if (suffix == null) {
                suffix = "00";
            }
            // Example with the defaults and no sid: group "100", channel "18", product "01", item
            // "05" and suffix "00" give "10018010500".
            cmdSuffix = new StringBuffer().append(groupId).append(channelId).append(productId).append(number).append(suffix).append(serverId != null ? serverId : "").toString();
            System.out.println(new StringBuffer().append("指令后缀=").append(cmdSuffix).toString());
            // Resumes a purchase that was left after some messages had been sent.
            sentIndex = (byte) findSentCount(number);
            retryCount = 0;
            selectedNumber = number;
            boolean firstToday;
            // When the offer was already taken today, or the online offer is off, the offer step
            // is skipped.
            if (!(firstToday = isFirstToday())) {
                loadHandselRecord();
                // This check runs before loadGateConfig, so step 13 can be shown with no channel
                // data loaded.
                if ((promoBuyCount > 0) && (promoGiftCount > 0) && (promoBought == promoBuyCount) && (promoGiven < promoGiftCount)) {
                    showStep((byte) 13);
                    return;
                }
                loadGateConfig(price);
                showStep((byte) 6);
                return;
            }
            // First purchase of the day with the online offer on, so the offer step is shown.
            showStep((byte) 1);
            return;
        }
        showStep((byte) 12);
    }

    /**
     * Send result from BackgroundCall. Code 0 means the message went out; any other code shows an
     * error step.
     */
    public final void onStatus(int code, String s) {
        if (code == 0) {
            if ((mode == 1) || (mode == 2)) {
                // Example with 3 messages: success at index 0 and then 1 moves to index 1 and then
                // 2, and success at index 2 completes the purchase.
                if (sentIndex + 1 < numberList.length) {
                    ++sentIndex;
                    showStep((byte) 6);
                    return;
                }
                // Rotates to the next gate for the next purchase. With 3 gate ids, gateIndex goes
                // 0, 1, 2, 0.
                if (gateIndex < gateIds.length - 1) {
                    ++gateIndex;
                } else {
                    gateIndex = 0;
                }
                try {
                    listener.onMessage(selectedNumber);
                } catch (Exception e) {
                    System.out.println("saveBuyInfo抛异常");
                    e.printStackTrace();
                }
                showStep((byte) 9);
                return;
            } else if (mode == 3) {
                if (!freeSms) {
                    // After the free request in mode 3, a loading screen is shown and
                    // DelayedRetryTask runs after retryDelayMs. Nothing here changes freeSms or
                    // the step.
                    midlet.showLoading("发送中，请稍候");
                    new Timer().schedule(new DelayedRetryTask(this), retryDelayMs);
                    System.out.println(new StringBuffer().append("等待").append(retryDelayMs).append("毫秒").toString());
                    return;
                } else {
                    // Paid messages in mode 3 advance through msgList the same way as in mode 1.
                    if (sentIndex + 1 < msgList.length) {
                        ++sentIndex;
                        showStep((byte) 6);
                        return;
                    }
                    if (gateIndex < gateIds.length - 1) {
                        ++gateIndex;
                    } else {
                        gateIndex = 0;
                    }
                    try {
                        listener.onMessage(selectedNumber);
                    } catch (Exception e) {
                        System.out.println("saveBuyInfo抛异常");
                        e.printStackTrace();
                    }
                    showStep((byte) 9);
                    return;
                }
            } else if (mode == 4) {
                if (!paidFlag) {
                    midlet.showLoading("发送中，请稍候");
                    // Mode 4 schedules DelayedResendTask after the free request, in the same way.
                    new Timer().schedule(new DelayedResendTask(this), retryDelayMs);
                    System.out.println(new StringBuffer().append("等待").append(retryDelayMs).append("毫秒").toString());
                    return;
                } else {
                    if (sentIndex + 1 < msgList.length) {
                        ++sentIndex;
                        showStep((byte) 6);
                        // The flag is cleared after step 6 is drawn. The screen is therefore drawn
                        // with the paid-state text, while the next OK press sends the free request
                        // again.
                        paidFlag = false;
                        return;
                    }
                    if (gateIndex < gateIds.length - 1) {
                        ++gateIndex;
                    } else {
                        gateIndex = 0;
                    }
                    try {
                        listener.onMessage(selectedNumber);
                    } catch (Exception e) {
                        System.out.println("saveBuyInfo抛异常");
                        e.printStackTrace();
                    }
                    showStep((byte) 9);
                    return;
                }
            }
        } else {
            // Code 2 leads to the step that asks the user to check the send permission.
            if (code == 2) {
                showStep((byte) 10);
                return;
            }
            showStep((byte) 11);
            return;
        }
    }

    /**
     * Required by StatusListener; results reach this class only through onStatus.
     */
    public final void onMessage(String s) {
    }

    // 判断今天是否尚未参加联网优惠活动（无记录或记录日期早于今天）；关闭联网优惠时返回false
    private boolean isFirstToday() {
        // Returns false when the online offer is off, or when the stored offer date is today or
        // later. It returns true when there is no record, when the record cannot be read, or when
        // the date is earlier.
        if (!netEnabled) {
            return false;
        }
        byte[] date = null;
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            // The store is opened without create, so a missing store raises
            // RecordStoreNotFoundException, which is ignored, and date stays null.
            if ((store = RecordStore.openRecordStore("lotteryDate", false)) != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                date = store.getRecord(enumeration.nextRecordId());
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        }
        if (date != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(date);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                short year = dataIn.readShort();
                byte month = dataIn.readByte();
                byte day = dataIn.readByte();
                Calendar saved;
                (saved = Calendar.getInstance()).set(1, year);
                saved.set(2, month - 1);
                saved.set(5, day);
                // Fields 10, 12, 13 and 14 (hour, minute, second, millisecond) are zeroed in both
                // calendars, so only the date is compared.
                saved.set(10, 0);
                saved.set(12, 0);
                saved.set(13, 0);
                saved.set(14, 0);
                Calendar today;
                (today = Calendar.getInstance()).set(10, 0);
                today.set(12, 0);
                today.set(13, 0);
                today.set(14, 0);
                // True only when today is strictly after the saved date, so a saved date in the
                // future also returns false.
                if (!today.after(saved)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable record counts as a first visit today.
                return true;
            }
        }
        return true;
    }

    // 通过短信中心号码判断运营商归属地
    private boolean resolveOperator() {
        try {
            // Reads the SMS centre number from the system property. When that property is null,
            // the label is chosen by checking whether an emulator class is present.
            smscNumber = System.getProperty("wireless.messaging.sms.smsc");
            System.out.println(new StringBuffer().append("获取短信中心号码").append(smscNumber).toString());
            if (smscNumber != null) {
                for (int i = 0; i < operatorPrefixes.length; i++) {
                    for (int j = 1; j < operatorPrefixes[i].length; j++) {
                        if (smscNumber.indexOf(operatorPrefixes[i][j]) != -1) {
                            province = operatorPrefixes[i][0];
                            break;
                        }
                    }
                    if (province != null) {
                        break;
                    }
                }
            } else {
                try {
                    // The class lookup only decides the label; a missing class gives the fallback
                    // label.
                    Class.forName("emulator.Emulator");
                    province = "KE模拟器";
                } catch (ClassNotFoundException e) {
                    province = "电信";
                }
            }
            // A number that matches no row gets the unknown label, which still counts as success.
            if (province == null) {
                province = "未知";
            }
            System.out.println(new StringBuffer().append("判断手机所在地：").append(province).toString());
            return true;
        } catch (Exception e) {
            // Any exception during detection is reported as no SIM card or an offline phone.
            System.out.println("没有插SIM卡或手机为离线状态");
            return false;
        }
    }

    // 判断记录的优惠活动日期是否为今天
    private static boolean isSameDay() {
        // Uses the same lotteryDate layout as isFirstToday, but returns true only when the stored
        // date equals today. A missing store, a missing record or a read error all return false.
        byte[] date = null;
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((store = RecordStore.openRecordStore("lotteryDate", false)) != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                date = store.getRecord(enumeration.nextRecordId());
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        }
        if (date != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(date);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                short year = dataIn.readShort();
                byte month = dataIn.readByte();
                byte day = dataIn.readByte();
                Calendar saved;
                (saved = Calendar.getInstance()).set(1, year);
                saved.set(2, month - 1);
                saved.set(5, day);
                saved.set(10, 0);
                saved.set(12, 0);
                saved.set(13, 0);
                saved.set(14, 0);
                Calendar today;
                (today = Calendar.getInstance()).set(10, 0);
                today.set(12, 0);
                today.set(13, 0);
                today.set(14, 0);
                // Calendar.equals needs the same time value. Both calendars come from getInstance
                // with only these fields changed.
                if (!today.equals(saved)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    // 根据金额和省份加载通道配置，构建发送指令列表
    private boolean loadGateConfig(int amount) {
        // The lists are cleared first so a failed load leaves them null; the steps after step 4
        // and step 5 check numberList for this.
        cmdList = null;
        numberList = null;
        msgList = null;
        // The config is cached on the instance. It is read from the gateinfoex store only while no
        // text has been set or loaded.
        if (gateConfig == null) {
            SmsPurchaseFlow flow = this;
            byte[] data = null;
            try {
                RecordStore store;
                RecordEnumeration enumeration;
                if ((store = RecordStore.openRecordStore(flow.gateStoreName, false)) != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    data = store.getRecord(enumeration.nextRecordId());
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreNotFoundException ignored) {
            } catch (RecordStoreException ignored) {
            }
            if (data != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                try {
                    flow.gateConfig = dataIn.readUTF();
                    System.out.println("从rms获得通道");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gateConfig == null) {
                SmsPurchaseFlow flow2 = this;
                String text;
                // Falls back to the bundled resource when the store has no usable record.
                if ((text = ArrayUtil.readText("/ui/gate.bin")) != null) {
                    flow2.gateConfig = text;
                }
            }
        }
        // Example: a cost of 2 becomes 200, while 150 stays 150 and is divided by the channel
        // price as it is.
        if (amount < 100) {
            amount *= 100;
        }
        if (gateConfig != null) {
            String area;
            if ((area = ArrayUtil.extractSection(gateConfig, "area:", "areaEnd")) != null) {
                int[] ids;
                // When extractSection finds an area section, the id list keyed by the province
                // label is tried first, and the gate list is used if that fails.
                if ((ids = ArrayUtil.parseIntList(gateConfig, province)) != null) {
                    gateIds = ids;
                } else {
                    gateIds = ArrayUtil.parseIntList(gateConfig, "gate");
                }
            } else {
                gateIds = ArrayUtil.parseIntList(gateConfig, "gate");
            }
            if (gateIds == null) {
                // Without any id list, gate 1 is used.
                gateIds = new int[]{1};
            }
            // Needed because gateIndex is static and this province's list may be shorter than the
            // one it last indexed.
            if (gateIndex > gateIds.length - 1) {
                gateIndex = 0;
            }
            // Example: gate id 2 selects the text between "gate2:" and "gate2End".
            String gate = ArrayUtil.extractSection(gateConfig, new StringBuffer().append("gate").append(gateIds[gateIndex]).append(":").toString(), new StringBuffer().append("gate").append(gateIds[gateIndex]).append("End").toString());
            mode = (byte) ArrayUtil.getInt(gate, "mode");
            if (mode == 0) {
                mode = 1;
            }
            if (mode == 1) {
                String cmd = ArrayUtil.readString(gate, "cmd");
                String number = ArrayUtil.readString(gate, "number");
                String msg = ArrayUtil.readString(gate, "msg");
                int count;
                // Example: amount 600 with price 200 gives 3 messages; amount 100 with price 200
                // gives 0, which is raised to 1.
                if ((count = amount / ArrayUtil.parseInt(ArrayUtil.readString(gate, "price"))) <= 0) {
                    count = 1;
                }
                cmdList = new String[count];
                numberList = new String[count];
                msgList = new String[count];
                for (int idx = 0; idx < cmdList.length; idx++) {
                    cmdList[idx] = cmd;
                    numberList[idx] = number;
                    msgList[idx] = msg;
                }
                return true;
            } else if (mode == 2) {
                String cmd = ArrayUtil.readString(gate, "cmd");
                String number = ArrayUtil.readString(gate, "number");
                String msg = ArrayUtil.readString(gate, "msg");
                int count;
                if ((count = amount / ArrayUtil.parseInt(ArrayUtil.readString(gate, "price"))) <= 0) {
                    count = 1;
                }
                cmds = new String[count];
                numberList = new String[count];
                msgList = new String[count];
                for (int idx = 0; idx < cmds.length; idx++) {
                    cmds[idx] = cmd;
                    numberList[idx] = number;
                    msgList[idx] = msg;
                }
                return true;
            } else if ((mode == 3) || (mode == 4)) {
                // Modes 3 and 4 read parallel lists, one entry per price tier. The index chosen
                // below picks the first command, the number, the message and the price from every
                // list.
                String[] firstCmds = ArrayUtil.findValues(gate, "firstcmd");
                String[] firstNumbers = ArrayUtil.findValues(gate, "firstnumber");
                String[] firstMsgs = ArrayUtil.findValues(gate, "firstmsg");
                int delay;
                // A positive delay replaces the static wait for every later purchase, not just
                // this one.
                if ((delay = ArrayUtil.getInt(gate, "delay")) > 0) {
                    retryDelayMs = delay;
                }
                String[] cmdArr = ArrayUtil.findValues(gate, "cmd");
                String[] numberArr = ArrayUtil.findValues(gate, "number");
                String[] msgArr = ArrayUtil.findValues(gate, "msg");
                int[] prices = ArrayUtil.parseIntList(gate, "price");
                int best = 0;
                // Scans from the last tier down and takes the first price that fits into the
                // amount and divides it exactly. Example: prices 100, 200, 400 and amount 600 skip
                // 400 and pick 200, giving 3 messages. If no price fits, tier 0 is used.
                for (int idx = prices.length - 1; idx >= 0; idx--) {
                    if ((prices[idx] <= amount) && (amount % prices[idx] == 0)) {
                        best = idx;
                        break;
                    }
                }
                firstCmd = firstCmds[best];
                firstNumber = firstNumbers[best];
                firstMsg = firstMsgs[best];
                unitPrice = prices[best];
                int count;
                if ((count = amount / prices[best]) <= 0) {
                    count = 1;
                }
                cmdList = new String[count];
                numberList = new String[count];
                msgList = new String[count];
                for (int idx2 = 0; idx2 < cmdList.length; idx2++) {
                    cmdList[idx2] = cmdArr[best];
                    numberList[idx2] = numberArr[best];
                    msgList[idx2] = msgArr[best];
                }
                return true;
            }
            return true;
        } else {
            System.out.println("获取失败");
            return false;
        }
    }

    /**
     * Returns the saved number of sent messages for the item code, or 0 when the item is unknown
     * or nothing is stored.
     */
    private int findSentCount(String number) {
        for (int i = 0; sentNumbers != null && i < sentNumbers.length; i++) {
            if (sentNumbers[i].equals(number)) {
                return sentCounts[i];
            }
        }
        return 0;
    }

    /**
     * Loads today's promotion counters. If the lotteryDate record is not today, or anything fails,
     * all four counters become 0.
     */
    private void loadHandselRecord() {
        byte[] data = null;
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((store = RecordStore.openRecordStore("handselRecord", false)) != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        }
        l1:
        {
            if (data != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                try {
                    // Counters are kept only when isSameDay confirms the offer date is today, so
                    // yesterday's promotion never carries over.
                    if (isSameDay()) {
                        promoBuyCount = dataIn.readByte();
                        promoGiftCount = dataIn.readByte();
                        promoBought = dataIn.readByte();
                        promoGiven = dataIn.readByte();
                        break l1;
                    }
                    promoBuyCount = 0;
                    promoGiftCount = 0;
                    promoBought = 0;
                    promoGiven = 0;
                    break l1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            promoBuyCount = 0;
            promoGiftCount = 0;
            promoBought = 0;
            promoGiven = 0;
        }
        // The record is always rewritten afterwards, so a stale record from an earlier day is
        // replaced with zeros.
        saveHandselRecord();
    }

    /**
     * Reads the sendtimes record: a count byte, then that many pairs of item code and sent count.
     * Entries are appended to the fields, so it is meant to run once, from the constructor.
     */
    private final void loadSentRecords() {
        byte[] data = null;
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((store = RecordStore.openRecordStore(sentStoreName, false)) != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        }
        if (data != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                byte count;
                // A count of zero or less clears both arrays.
                if ((count = dataIn.readByte()) > 0) {
                    for (int i = 0; i < count; i++) {
                        sentNumbers = ArrayUtil.append(sentNumbers, dataIn.readUTF());
                        sentCounts = ArrayUtil.append(sentCounts, dataIn.readByte());
                    }
                    return;
                }
                sentNumbers = null;
                sentCounts = null;
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Writes the four promotion counters as single bytes. The store is opened, closed, deleted and
     * reopened, so it ends up holding just the new record that the loaders read first.
     */
    private void saveHandselRecord() {
        RecordStore store = null;
        byte[] data = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeByte(promoBuyCount);
            dataOut.writeByte(promoGiftCount);
            dataOut.writeByte(promoBought);
            dataOut.writeByte(promoGiven);
            data = byteOut.toByteArray();
            (store = RecordStore.openRecordStore("handselRecord", true)).closeRecordStore();
            RecordStore.deleteRecordStore("handselRecord");
            store = RecordStore.openRecordStore("handselRecord", true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This block runs even if the first one failed. A null store or data ends in the generic
        // catch and only prints the error.
        try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Sets the count for every entry matching the item code, or appends a new entry when none
     * matches. The whole list is then rewritten in the same layout that loadSentRecords reads.
     */
    private void saveSentCount(String number, int count) {
        int found = 0;
        for (int idx = 0; sentNumbers != null && idx < sentNumbers.length; idx++) {
            if (sentNumbers[idx].equals(number)) {
                sentCounts[idx] = (byte) count;
                found = 1;
            }
        }
        if (found == 0) {
            sentNumbers = ArrayUtil.append(sentNumbers, number);
            sentCounts = ArrayUtil.append(sentCounts, (byte) count);
        }
        RecordStore store = null;
        byte[] data = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeByte(sentNumbers.length);
            for (int idx = 0; idx < sentNumbers.length; idx++) {
                dataOut.writeUTF(sentNumbers[idx]);
                dataOut.writeByte(sentCounts[idx]);
            }
            data = byteOut.toByteArray();
            (store = RecordStore.openRecordStore(sentStoreName, true)).closeRecordStore();
            RecordStore.deleteRecordStore(sentStoreName);
            store = RecordStore.openRecordStore(sentStoreName, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Replaces the cached config in memory only; saveGate persists it.
     */
    static void setGate(SmsPurchaseFlow flow, String config) {
        flow.gateConfig = config;
    }

    /**
     * Writes the current config with writeUTF into its own store; loadGateConfig reads it back
     * with readUTF.
     */
    static void saveGate(SmsPurchaseFlow flow) {
        SmsPurchaseFlow flow1 = flow;
        RecordStore store = null;
        byte[] data = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(byteOut)).writeUTF(flow1.gateConfig);
            data = byteOut.toByteArray();
            (store = RecordStore.openRecordStore(flow1.gateStoreName, true)).closeRecordStore();
            RecordStore.deleteRecordStore(flow1.gateStoreName);
            store = RecordStore.openRecordStore(flow1.gateStoreName, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    static String getGate(SmsPurchaseFlow flow) {
        return flow.gateConfig;
    }

    static void setSending(SmsPurchaseFlow flow, boolean sending) {
        flow.sending = sending;
    }

    static void setPromoText(SmsPurchaseFlow flow, String promoText) {
        flow.promoText = promoText;
    }

    static boolean isSending(SmsPurchaseFlow flow) {
        return flow.sending;
    }

    static void setPromoBuyCount(SmsPurchaseFlow flow, int promoBuyCount) {
        flow.promoBuyCount = promoBuyCount;
    }

    static void setPromoGiftCount(SmsPurchaseFlow flow, int promoGiftCount) {
        flow.promoGiftCount = promoGiftCount;
    }

    /**
     * The int argument is not read; the counter is always set to 0. resetPromoGiven works the same
     * way.
     */
    static void resetPromoBought(SmsPurchaseFlow flow, int zero) {
        flow.promoBought = 0;
    }

    static void resetPromoGiven(SmsPurchaseFlow flow, int zero) {
        flow.promoGiven = 0;
    }

    /**
     * Stores today's date as a year short, a one-based month byte and a day byte. isFirstToday and
     * isSameDay read the same layout and subtract 1 from the month.
     */
    static void saveLotteryDate(SmsPurchaseFlow flow) {
        RecordStore store = null;
        byte[] data = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            Calendar today = Calendar.getInstance();
            dataOut.writeShort(today.get(1));
            dataOut.writeByte(today.get(2) + 1);
            dataOut.writeByte(today.get(5));
            data = byteOut.toByteArray();
            (store = RecordStore.openRecordStore("lotteryDate", true)).closeRecordStore();
            RecordStore.deleteRecordStore("lotteryDate");
            store = RecordStore.openRecordStore("lotteryDate", true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes the current promotion counters, for example after the promotion setters change them.
     */
    static void persistHandsel(SmsPurchaseFlow flow) {
        flow.saveHandselRecord();
    }

    static byte getState(SmsPurchaseFlow flow) {
        return flow.state;
    }

    static String getNumber(SmsPurchaseFlow flow) {
        return flow.selectedNumber;
    }

    static int getSentCount(SmsPurchaseFlow flow, String number) {
        return flow.findSentCount(number);
    }

    /**
     * Sets the index of the next message directly; showStep and the send branches then use it as
     * the position in the message lists.
     */
    static void setSentIndex(SmsPurchaseFlow flow, byte index) {
        flow.sentIndex = index;
    }

    /**
     * Lets other code move the flow to any step, with the same side effects as showStep, including
     * updating state.
     */
    static void goToStep(SmsPurchaseFlow flow, byte step) {
        flow.showStep(step);
    }

    /**
     * The boolean argument is not read; freeSms is always set to true, switching mode 3 to its
     * paid messages.
     */
    static void markFreeSms(SmsPurchaseFlow flow, boolean freeSms) {
        flow.freeSms = true;
    }

    static Layout getMidlet(SmsPurchaseFlow flow) {
        return flow.midlet;
    }

    /**
     * The boolean argument is not read; paidFlag is always set to true, switching mode 4 to its
     * paid message.
     */
    static void markPaid(SmsPurchaseFlow flow, boolean paid) {
        flow.paidFlag = true;
    }


}
