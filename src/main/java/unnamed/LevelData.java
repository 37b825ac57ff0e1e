/*
 * Holds one battle level as bare public fields, with no logic or validation; nothing here keeps
 * the per-stage arrays the same length.
 */
package unnamed;

/**
 * 战斗关卡定义，由 GameData.loadBattleData 从 /battlecont.sc 读入；各数组按阶段 stage 取用。
 */
public final class LevelData {

	public short   id;
	public short   stage;
	public short[] mapIds;
	public short[][][] triggers;
	public short[][][] triggerActions;
	public short[][] loseChecks;
	public short[][] winChecks;
	public short[][] loseResults;
	public short[][] winResults;
	public String[]  winTexts;
	public String[]  loseTexts;
	public short[][] startScripts;
	public short[][] reinforceRules;
	public short[][] reinforcements;
	public short[]   startActions;

}
