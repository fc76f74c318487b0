/**
 * Handles the network reply for command 13 on behalf of an SmsPurchaseFlow. On success it stores
 * and saves the raw reply as the gate, narrows the gate to its "lotteryResult" part, and reads
 * "lotteryMsg" as promo text. While the owner is sending, it also loads the needBuyAmount and
 * handselAmount counts, resets the bought and given counters to 0, and saves the lottery date and
 * handsel data. In owner states 3 to 5, success sets the sent index from the sent count for the
 * current number and moves to step 2, while failure moves to step 5. Any other command is ignored.
 */
final class LotteryListener extends NetConfig
{
    private SmsPurchaseFlow owner;

    LotteryListener(SmsPurchaseFlow owner)
    {
        this.owner = owner;
    }

    public final void onResult(int cmd, int result, String data)
    {
        if (cmd == 13)
        {
            if (result == 0)
            {
                SmsPurchaseFlow.setGate(owner, data);
                SmsPurchaseFlow.saveGate(owner);
                SmsPurchaseFlow.setGate(owner, ArrayUtil.readString(SmsPurchaseFlow.getGate(owner), "lotteryResult"));
                SmsPurchaseFlow.setPromoText(owner, ArrayUtil.readString(SmsPurchaseFlow.getGate(owner), "lotteryMsg"));
                if (SmsPurchaseFlow.isSending(owner))
                {
                    SmsPurchaseFlow.setPromoBuyCount(owner, ArrayUtil.getInt(SmsPurchaseFlow.getGate(owner), "needBuyAmount"));
                    SmsPurchaseFlow.setPromoGiftCount(owner, ArrayUtil.getInt(SmsPurchaseFlow.getGate(owner), "handselAmount"));
                    SmsPurchaseFlow.resetPromoBought(owner, 0);
                    SmsPurchaseFlow.resetPromoGiven(owner, 0);
                    SmsPurchaseFlow.saveLotteryDate(owner);
                    SmsPurchaseFlow.persistHandsel(owner);
                }
                // The narrowed part holds no gate blocks, so the whole reply is the gate config again.
                SmsPurchaseFlow.setGate(owner, data);
                if (SmsPurchaseFlow.getState(owner) == 3 || SmsPurchaseFlow.getState(owner) == 4 || SmsPurchaseFlow.getState(owner) == 5)
                {
                    SmsPurchaseFlow.setSentIndex(owner, (byte)SmsPurchaseFlow.getSentCount(owner, SmsPurchaseFlow.getNumber(owner)));
                    SmsPurchaseFlow.goToStep(owner, (byte)2);
                    return;
                }
            }
            else if (SmsPurchaseFlow.getState(owner) == 3 || SmsPurchaseFlow.getState(owner) == 4 || SmsPurchaseFlow.getState(owner) == 5)
            {
                SmsPurchaseFlow.goToStep(owner, (byte)5);
            }
        }
    }
}
