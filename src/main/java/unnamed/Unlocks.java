/*
 * enable and disable write 1 or 0 into the first pair whose code matches; an unknown code changes
 * nothing, yet rebuildActive still runs after every call.
 */
package unnamed;

/**
 * 战斗结果中开启/关闭的配方：设置 ItemEffectManager.unlockedCodes 中 {编号, 标志} 对的标志。
 */
public final class Unlocks {

	public static final void enable(short code) {
		setFlag(code, (short) 1);
	}

	public static final void disable(short code) {
		setFlag(code, (short) 0);
	}

	private static void setFlag(short code, short flag) {
		for (int ui = 0; ui < ItemEffectManager.unlockedCodes.length; ui += 2) {
			if (ItemEffectManager.unlockedCodes[ui] == code) {
				ItemEffectManager.unlockedCodes[ui + 1] = flag;
				break;
			}
		}
		ItemEffectManager.rebuildActive();
	}

}
