/*
 * Picks an automatic battle action for a role from a cached AI strategy record and reports the
 * choice through the static fields pathIndex, castTileIndex and lastSkillId. chooseAction loads
 * the strategy once per id and then tries up to three plans in order: a command list in frames, a
 * skill script over roles of the actor's own group in heights, and a skill script over the other
 * groups in widths. Each plan drops candidates beyond a Manhattan distance with keepWithinRange.
 * runSkillScript then picks a condition by a percentage roll, orders the matching roles with
 * insertByPriority and asks tryAttack for a cast position. moveToward records a movement tile when
 * only a move is chosen, and callers read the static fields after chooseAction returns.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 自动战斗的 AI：依据 AI 策略数据为角色选择移动目标与技能目标。
 * 结果记录在本类的静态字段中。
 */
public final class AiController {
	/**
	 * 缓存从文件加载的 AI 策略;
	 * KEY - 策略编号;
	 * VALUE - {@link AnimData}
	 */
	public static Hashtable cache = new Hashtable();
	
	/**
	 * 选定的位置在 {@code Role.reachTiles} 中的索引，-1 表示无。
	 */
	public static int pathIndex = -1;
	/**
	 * 选定的施放点在技能范围格列表中的索引，-1 表示无。
	 */
	public static int castTileIndex = -1;
	
	/**
	 * 选定的技能编号，0 表示无。
	 */
	public static short lastSkillId = 0;

	/** 复位选定的路径与技能。 */
	public static final void reset() {
		// These are the same values chooseAction sets on entry; callers treat -1 and 0 as nothing
		// chosen.
		pathIndex = -1;
		castTileIndex = -1;
		lastSkillId = 0;
	}
	
	/**
	 * 为角色计算本回合的行动，返回选定技能的目标角色；
	 * 返回 {@code null} 时可能仅选定了移动位置或没有可行动作。
	 * @param from 行动的角色
	 * @param dataId AI 策略编号
	 * @return 技能目标或 {@code null}
	 */
	public static final Role chooseAction(Role from, short dataId) {
		// The previous result is cleared first, so an early return leaves these at their reset
		// values unless moveToward or tryAttack has set them along the way.
		pathIndex = -1;
		castTileIndex = -1;
		lastSkillId = 0;
		
		AnimData skillData;
		
		// 从缓存中读取 AI 策略
		if ((skillData = (AnimData) cache.get(new Short(dataId))) == null) {
			// A failed load is only printed, and skillData stays null so the method returns null.
			// Nothing is cached on failure, so the next call with the same id tries the load
			// again.
			try {
				skillData = GameData.loadAiParams(dataId);
				// Short compares by value, so a fresh Short built from the same id finds this
				// entry later.
				cache.put(new Short(dataId), skillData);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		// A plan that returns ends the decision. Plan one can return null early, which skips plans
		// two and three.
		if (skillData != null) {
			// 方案一：按指令列表处理列出的角色
			if (skillData.frames != null && skillData.frames.length > 0) {
				// resPtr walks the command list. Each command's length depends on its own count
				// words, so the pointer must advance by exactly the layout read below or later
				// commands are misread.
				int resPtr = 0, resType;
				for ( ; resPtr < skillData.frames.length; ) {
					Vector to = new Vector();
					switch (skillData.frames[resPtr]) {
						case 17: { // 随机条件成立时向列出的角色移动
							// The roll is compared with the chance word, so a chance of 30 lets
							// rolls below 30 through.
							if (GameMain.randomInt(100) < skillData.frames[resPtr + 1]) {
								to.removeAllElements();
								int i;
								// 列出的角色
								for (i = 0; i < skillData.frames[resPtr + 2]; ++i) {
									final Role td;
									// Ids that findCharacter cannot resolve are skipped without
									// notice.
									if ((td = GameMain.findCharacter(skillData.frames[resPtr + 3 + i])) != null)
										to.addElement(td);
								}
								// 去除距离超出范围的对象
								keepWithinRange(from, skillData.type, to);
								// With nobody in range, the whole decision ends with null and
								// later commands and plans are not tried.
								if (to.isEmpty())
									return null;
								// 尝试向目标移动
								for (i = 0; i < to.size(); ++i) {
									// The first listed role that a path reaches ends the decision
									// with only pathIndex set and no skill.
									if (moveToward(from, (Role) to.elementAt(i)))
										return null;
								}
							}
							// Command 17 takes n + 3 words: the opcode, the chance, the count n
							// and n role ids. For example, with n = 2 the pointer moves from 0 to
							// 5.
							resPtr += 1
							+ skillData.frames[resPtr + 2]
							+ 1
							+ 1
							;
							break;
						}
						case 18: { // 对列出的角色执行技能条件脚本
							int ruleScriptLen = 0;
							
							to.removeAllElements();
							int i;
							// 列出的角色
							for (i = 0; i < skillData.frames[resPtr + 1]; ++i) {
								final Role td;
								if ((td = GameMain.findCharacter(skillData.frames[resPtr + 2 + i])) != null) {
									to.addElement(td);
								}
							}
							// 去除距离超出范围的对象
							keepWithinRange(from, skillData.type, to);
							if (to.size() == 0)
								return null;
							// 由条件类型确定脚本长度
							resType = skillData.frames[resPtr + 2 + skillData.frames[resPtr + 1] + 1];
							// These lengths match how far runSkillScript advances for each type: 5
							// words for HP conditions, 4 for equipment slots and 3 for the rest.
							// An unknown type leaves the length at 0, which gives an empty script
							// that selects nobody.
							switch (resType) {
								case 1:
								case 2:
									ruleScriptLen = 5;
									break;
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									ruleScriptLen = 4;
									break;
								case 10:
									ruleScriptLen = 3;
									break;
								case 11:
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
									ruleScriptLen = 3;
									break;
							}
							// Only one script entry is copied, so here runSkillScript tests a
							// single condition against the listed roles.
							short[] ks = new short[ruleScriptLen];
							for (i = 0; i < ks.length; ++i)
								ks[i] = skillData.frames[resPtr + 2 + skillData.frames[resPtr + 1] + i];
							final Role target;
							if ((target = runSkillScript(ks, from, to)) != null) {
								return target;
							}
							// Command 18 takes n + ruleScriptLen + 2 words. For example, with n =
							// 1 and type 1 the pointer advances by 8.
							resPtr += 1
									+ skillData.frames[resPtr + 1]
									+ ruleScriptLen
									+ 1;
							break;
						}
						default: // 无法识别的指令：其后的列表无从解析，结束方案一
							resPtr = skillData.frames.length;
							break;
					}
				}
			}
			// 方案二：以同方阵营的角色为候选执行技能脚本
			if (skillData.heights != null && skillData.heights.length > 0) {
				final Vector available = new Vector();
				int i;
				// 按阵营收集候选对象
				switch (from.team) {
				case 1:
					for (i = 0; i < GameMain.mainCharacters.size(); ++i) available.addElement(GameMain.mainCharacters.elementAt(i));
					break;
				case 2:
				case 3:
					for (i = 0; i < GameMain.companions.size(); ++i) available.addElement(GameMain.companions.elementAt(i));
					for (i = 0; i < GameMain.enemies.size(); ++i) available.addElement(GameMain.enemies.elementAt(i));
					break;
				case 4:
					for (i = 0; i < GameMain.summons.size(); ++i) available.addElement(GameMain.summons.elementAt(i));
					break;
				}
				// 去除距离超出范围的对象
				keepWithinRange(from, skillData.type, available);
				// An empty list ends the decision with null, and plan three is skipped.
				if (available.size() == 0)
					return null;
				final Role target;
				// The whole heights array is passed as the script, so all its condition entries
				// share one roll.
				if ((target = runSkillScript(skillData.heights, from, available)) != null) {
					return target;
				}
			}
			// 方案三：以对立阵营的角色为候选，无合适技能时随机向其中一个移动
			if (skillData.widths != null && skillData.widths.length > 0) {
				final Vector available = new Vector();
				int i;
				// 按阵营收集候选对象；状态 1 生效时同阵营也列入候选
				switch (from.team) {
				case 1:
					if (from.statusTimers[1] != 0) {
						for (i = 0; i < GameMain.mainCharacters.size(); ++i) available.addElement(GameMain.mainCharacters.elementAt(i));
						available.removeElement(from);
					}
					for (i = 0; i < GameMain.companions.size(); ++i) available.addElement(GameMain.companions.elementAt(i));
					for (i = 0; i < GameMain.enemies.size(); ++i) available.addElement(GameMain.enemies.elementAt(i));
					for (i = 0; i < GameMain.summons.size(); ++i) available.addElement(GameMain.summons.elementAt(i));
					break;
				case 2: case 3:
					if (from.statusTimers[1] != 0) {
						for (i = 0; i < GameMain.companions.size(); ++i) available.addElement(GameMain.companions.elementAt(i));
						for (i = 0; i < GameMain.enemies.size(); ++i) available.addElement(GameMain.enemies.elementAt(i));
						available.removeElement(from);
					}
					for (i = 0; i < GameMain.mainCharacters.size(); ++i) available.addElement(GameMain.mainCharacters.elementAt(i));
					for (i = 0; i < GameMain.summons.size(); ++i) available.addElement(GameMain.summons.elementAt(i));
					break;
				case 4:
					for (i = 0; i < GameMain.companions.size(); ++i) available.addElement(GameMain.companions.elementAt(i));
					for (i = 0; i < GameMain.enemies.size(); ++i) available.addElement(GameMain.enemies.elementAt(i));
					for (i = 0; i < GameMain.mainCharacters.size(); ++i) available.addElement(GameMain.mainCharacters.elementAt(i));
					break;
				}
				
				// 去除自己及距离超出范围的对象
				available.removeElement(from);
				keepWithinRange(from, skillData.type, available);
				if (available.size() == 0)
					return null;
				final Role target;
				if ((target = runSkillScript(skillData.widths, from, available)) != null) {
					return target;
				}
				// 去除已死亡的对象，再随机选一个作为移动目标
				for (i = 0; i < available.size(); ++i) {
					if (((Role) available.elementAt(i)).dead) {
						available.removeElementAt(i);
						--i;
					}
				}
				if (available.size() != 0)
					moveToward(from, (Role) available.elementAt(GameMain.randomInt(available.size())));
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * 寻路至目标，记录路径上仍在可达格内的最远位置。
	 * @param from 行动的角色
	 * @param trueTarget 移动的目标角色
	 * @return 是否找到路径
	 */
	private static boolean moveToward(Role from, Role trueTarget) {
		if (from != null && trueTarget != null) {
			// 寻路时暂时从占位表中移除目标自身
			GameMain.charactersByPos.remove(new Short(trueTarget.getId()));
			final int[] dest = Role.astarPath(from, GameMain.currentMap,
					new int[] { from.tileX, from.tileY },
					new int[] { trueTarget.tileX, trueTarget.tileY },
					GameMain.charactersByPos, (short) 9999);
			// 恢复
			GameMain.charactersByPos.put(new Short(trueTarget.getId()), trueTarget);
			// dest holds x,y pairs, and the loop stops before the final pair. For each point it
			// keeps the reachTiles offset of a match and stops at the first point that is not
			// reachable. For example, if path points (3,4) and (3,5) sit at offsets 0 and 6 and
			// (4,5) is absent, pathIndex becomes 6. from.reachTiles must be set before this runs;
			// if no point matches, pathIndex stays 0.
			if (dest != null) {
				// 沿路径前进，直到路径点不在可达格中
				int nMinStepIndex = 0;
				for (int i = 0; i < dest.length - 2; i += 2) {
					boolean found = false;
					for (int rl = 0; rl < from.reachTiles.length; rl += 2) {
						// 相交的点
						if (dest[i] == from.reachTiles[rl] && dest[i + 1] == from.reachTiles[rl + 1]) {
							found = true;
							nMinStepIndex = rl;
						}
					}
					if (!found)
						break;
				}
				pathIndex = nMinStepIndex;
				castTileIndex = -1;
				return true;
			}
		}
		pathIndex = -1;
		castTileIndex = -1;
		return false;
	}
	
	/**
	 * Insert a role into a list ordered by the chosen algorithm.
	 * @param to list to insert into
	 * @param from acting role
	 * @param trueTarget role to insert
	 * @param skillId skill id used for damage estimation
	 * @param priority algorithm: 0 - by distance, 1 - by estimated damage ratio, 2 - random position
	 */
	private static final void insertByPriority(final Vector to, final Role from, final Role trueTarget, final short skillId, byte priority) {
		int i;
		switch (priority) {
		// This is an insertion sort: the new role goes before the first element that is strictly
		// farther away, so ties keep their arrival order.
		case 0:
			// 曼哈顿距离由近到远
			if (to.size() == 0) {
				to.addElement(trueTarget);
				return;
			}
			boolean inserted = false;
			for (i = 0; i < to.size(); ++i) {
				final Role tt;
				if (Math.abs(from.tileX - trueTarget.tileX) + Math.abs(from.tileY - trueTarget.tileY)
					< Math.abs(from.tileX - (tt = (Role) to.elementAt(i)).tileX) + Math.abs(from.tileY - tt.tileY))
				{
					to.insertElementAt(trueTarget, i);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				to.addElement(trueTarget);
				return;
			}
			break;
		case 1:
			// 预估伤害占目标血量的比例由大到小
			if (to.size() == 0) {
				to.addElement(trueTarget);
				return;
			}
			inserted = false;
			for (i = 0; i < to.size(); ++i) {
				final Role tt = (Role) to.elementAt(i);
				// The score is damage times 10000 divided by current hp, so 30 damage against 120
				// hp scores 2500, and a role with 0 hp scores 32767. Higher scores go first, and
				// equal scores go after the existing ones.
				if ((trueTarget.hp == 0 ? 32767 : Role.estimateDamage(from, trueTarget, skillId) * 10000 / trueTarget.hp)
					> (tt.hp == 0 ? 32767 : Role.estimateDamage(from, tt, skillId) * 10000 / tt.hp))
				{
					to.insertElementAt(trueTarget, i);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				to.addElement(trueTarget);
				return;
			}
			break;
		case 2:
			if (to.size() == 0) {
				to.addElement(trueTarget);
				return;
			}
			// 随机位置插入
			to.insertElementAt(trueTarget, GameMain.randomInt(to.size()));
			break;
		}
	}
	
	/**
	 * 去除曼哈顿距离超出范围的对象。
	 * @param from 参照角色
	 * @param reachDist 最大距离
	 * @param to 候选对象，超出范围的将从本集合中删除
	 */
	private static void keepWithinRange(Role from, int reachDist, Vector to) {
		int i;
		// i steps back after a removal to recheck the shifted element. For example, with the actor
		// at (2,2), a role at (5,4) is at distance 5 and is removed when reachDist is 4.
		for (i = 0; i < to.size(); ++i) {
			Role tt;
			if (
				Math.abs((tt = (Role) to.elementAt(i)).tileX - from.tileX) + Math.abs(tt.tileY - from.tileY) > reachDist
			) {
				// 超出范围则移除
				to.removeElementAt(i);
				--i;
			}
		}
	}
	
	/**
	 * 执行技能条件脚本：按概率选中的条件筛选候选对象，排序后寻找可施放技能的目标。
	 * @param script 条件脚本
	 * @param from 行动的角色
	 * @param to 候选对象
	 * @return 确定施放技能的目标角色，没有则为 {@code null}
	 */
	private static Role runSkillScript(final short[] script, final Role from, Vector to) {
		int resType;
		// 随机选择排序方式
		int priorityAlgIndex;
		// The rolls split 50/30/20: below 50 sorts by distance, 50 to 79 by damage ratio, and the
		// rest at random.
		if ((priorityAlgIndex = GameMain.randomInt(100)) < 50)
			priorityAlgIndex = 0;
		else if (priorityAlgIndex < 80)
			priorityAlgIndex = 1;
		else
			priorityAlgIndex = 2;
		
		// 命令随机
		final int roll = GameMain.randomInt(100);
		// 各条命令概率的累加值
		int chanceSum = 0;
		boolean picked;
		for (int i = 0; i < script.length;) {
			final Vector candidates = new Vector();
			picked = roll < (chanceSum += script[i]);
			// Each entry starts with a chance word and a type word. Types 1 and 2 then hold the
			// compare flags, the hp value and the skill id, and type 1 compares in percent.
			switch (resType = script[i + 1]) {
				case 1:
				case 2: // 血量条件
					if (picked) {
						candidates.removeAllElements();
						int k;
						for (k = 0; k < to.size(); ++k) {
							final Role td;
							if (meetsHpCondition(td = (Role) to.elementAt(k),
									script[i + 3],
									script[i + 2],
									script[i + 1] == 1))
								insertByPriority(candidates, from, td, script[i + 4], (byte) priorityAlgIndex);
						}
						if (!candidates.isEmpty()) {
							// canUseItem is checked once per entry, before any candidate is tried.
							// If it fails, the entry is passed over and the walk continues.
							if (Role.canUseItem(from, script[i + 4])) {
								for (k = 0; k < candidates.size(); ++k) {
									final Role td;
									if (tryAttack(from, td = (Role) candidates.elementAt(k), script[i + 4])) {
										// 找到该对象
										return td;
									}
								}
							}
						}
					}
					i += 1 + 4;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9: // 装备栏条件
					if (picked) {
						candidates.removeAllElements();
						int k;
						for (k = 0; k < to.size(); ++k) {
							final Role td;
							// Types 3 to 9 map to equipment slots 0 to 6. Word i + 2 holds the
							// flags and word i + 3 holds the skill.
							if (meetsStatsAllocate(td = (Role) to.elementAt(k),
									resType - 3,
									script[i + 2]))
								insertByPriority(candidates, from, td, script[i + 3], (byte) priorityAlgIndex);
						}
						if (!candidates.isEmpty()) {
							if (Role.canUseItem(from, script[i + 3])) {
								for (k = 0; k < candidates.size(); ++k) {
									final Role td;
									if (tryAttack(from, td = (Role) candidates.elementAt(k), script[i + 3])) {
										// 找到该对象
										return td;
									}
								}
							}
						}
					}
					i += 1 + 3;
					break;
				case 10: // 带有任意效果
					if (picked) {
						candidates.removeAllElements();
						int k;
						for (k = 0; k < to.size(); ++k) {
							if (hasAnyEffect((Role) to.elementAt(k)))
								insertByPriority(candidates, from, (Role) to.elementAt(k), script[i + 2], (byte) priorityAlgIndex);
						}
						if (!candidates.isEmpty()) {
							if (Role.canUseItem(from, script[i + 2])) {
								for (k = 0; k < candidates.size(); ++k) {
									final Role td;
									if (tryAttack(from, td = (Role) candidates.elementAt(k), script[i + 2])) {
										// 找到该对象
										return td;
									}
								}
							}
						}
					}
					i += 1 + 2;
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16: // 状态槽空闲
					if (picked) {
						candidates.removeAllElements();
						int k;
						for (k = 0; k < to.size(); ++k)
							if (hasFreeSlot((Role) to.elementAt(k), resType - 11)) {
								insertByPriority(candidates, from, (Role) to.elementAt(k), script[i + 2], (byte) priorityAlgIndex);
							}
						if (!candidates.isEmpty()) {
							if (Role.canUseItem(from, script[i + 2])) {
								for (k = 0; k < candidates.size(); ++k) {
									final Role td;
									if (tryAttack(from, td = (Role) candidates.elementAt(k), script[i + 2])) {
										// 找到该对象
										return td;
									}
								}
							}
						}
					}
					i += 1 + 2;
					break;
				default:
					// An unknown type advances by one word only, so the next word is read as a
					// chance.
					i += 1;
					break;
			}
		}
		return null;
	}
	
	/**
	 * 判断能否对目标施放技能，并记录施放位置。
	 * @param from 施放者
	 * @param trueTarget 目标
	 * @param useItemId 技能编号
	 * @return [true] - 可以对目标使用该技能
	 */
	private static boolean tryAttack(final Role from, final Role trueTarget, final short useItemId) {
		// actionId is set before any check and is not restored when the attempt fails.
		from.actionId = useItemId;
		// A living target always passes. A dead target passes only with a non-zero skill that has
		// flag 0x08 in getRoleFlags for ids 1 to 4095, or level bit 0x20 for ids 4096 and up;
		// negative ids need neither bit.
		if (useItemId != 0 && (useItemId <= 0 || useItemId >= 4096 || (GameData.getRoleFlags(useItemId) & 0x08) != 0)
				&& (useItemId < 4096 || (GameData.getItemLevel(useItemId) & 0x20) != 0)
				|| !trueTarget.dead
			) {
			byte[] useItemEff;
			if ((useItemEff = Role.getRangeInfo(from, useItemId)) != null) {
				int[] targetRect;
				// reachTiles is computed lazily from the current tile, passing baseStats[6], and
				// is then cached on the role.
				if (from.reachTiles == null)
					from.reachTiles = Role.findRoute(from, GameMain.currentMap, new int[] { from.tileX, from.tileY }, from.baseStats[6], GameMain.charactersByPos);
				// 可对目标施放技能的格子
				targetRect = Role.tilesInRange(from, useItemEff[0], useItemEff[1], useItemEff[2],
						trueTarget.tileX, trueTarget.tileY);
				int i;
				// For a same-team target the actor casts from where it stands, and pathIndex must
				// end up pointing at the current tile inside reachTiles. The last matching cast
				// tile wins, and the skill is accepted even when none matches, leaving
				// castTileIndex at its earlier value.
				if (from.team == trueTarget.team) {
					if (from.reachTiles == null)
						from.reachTiles = Role.findRoute(from, GameMain.currentMap, new int[] { from.tileX, from.tileY }, from.baseStats[6], GameMain.charactersByPos);
					// 当前位置在可达格中的索引
					for (i = 0; i < from.reachTiles.length; i += 2) {
						if (from.reachTiles[i] == from.tileX && from.reachTiles[i + 1] == from.tileY) {
							pathIndex = i;
							break;
						}
					}
					for (i = 0; i < targetRect.length; i += 2) {
						if (Role.inRange(trueTarget, useItemEff[3], useItemEff[4], useItemEff[5], targetRect[i], targetRect[i + 1],
								from.reachTiles[pathIndex + 0], from.reachTiles[pathIndex + 1], true)) {
							castTileIndex = i;
						}
					}
					lastSkillId = useItemId;
					return true;
				} else {
					// For other targets, each cast tile is tried against every reachable tile, and
					// the first pair where inRange holds is taken. castTileIndex counts from the
					// end of targetRect, so i = 0 in a list of six values stores 4.
					for (i = 0; i < targetRect.length; i += 2) {
						byte areaKind = useItemEff[3];
						// 模式 3 需要附带朝向
						if (useItemEff[3] == 3)
							areaKind |= (byte) Role.directionTo(trueTarget, targetRect[i], targetRect[i + 1]) << 4;
						for (int j = 0; j < from.reachTiles.length; j += 2) {
							if (Role.inRange(trueTarget, areaKind, useItemEff[4], useItemEff[5], targetRect[i], targetRect[i + 1],
									from.reachTiles[j + 0], from.reachTiles[j + 1], true)) {
								pathIndex = j;
								castTileIndex = targetRect.length - 2 - i;
								lastSkillId = useItemId;
								return true;
							}
						}
					}
				}
			}
			// 复位
			pathIndex = -1;
			castTileIndex = -1;
			lastSkillId = 0;
			return false;
		}
		pathIndex = -1;
		castTileIndex = -1;
		lastSkillId = 0;
		return false;
	}
	
	/**
	 * Is character meets the HP condition
	 */
	private static boolean meetsHpCondition(final Role character, final short hpValue, final short statsCondition, final boolean isPercent) {
		// The flags combine, and any one of them can match: 0x04 means equal, 0x01 greater and
		// 0x02 less. In percent mode the threshold is maxHp * value / 100 in integer arithmetic;
		// for example, maxHp 250 and value 30 give 75.
		return (character != null) && (
			(statsCondition & 0x04) != 0 &&
				(isPercent ?
					character.hp == ( character.maxHp * hpValue / 100)
				 :
					character.hp == hpValue
				)
			||
				(statsCondition & 0x01) != 0 &&
				(isPercent ?
					character.hp > ( character.maxHp * hpValue / 100)
				:
					character.hp > hpValue
				)
			||
				(statsCondition & 0x02) != 0 &&
				(isPercent ?
					character.hp < ( character.maxHp * hpValue / 100)
				:
					character.hp < hpValue
				)
		);
	}
	/**
	 * 指定装备栏是否满足条件
	 */
	private static boolean meetsStatsAllocate(final Role character, final int grid, final short resType) {
		// This uses the same flag bits on one slot's two values: 0x04 means both are zero, 0x01
		// only the first is set and 0x02 only the second is set. A slot with both values set never
		// matches.
		return character != null && (
			(resType & 0x04) != 0 &&
				character.equipStats[grid][0] == 0 && character.equipStats[grid][1] == 0
			||
				(resType & 0x01) != 0 &&
				character.equipStats[grid][0] != 0 && character.equipStats[grid][1] == 0
			||
				(resType & 0x02) != 0 &&
				character.equipStats[grid][0] == 0 && character.equipStats[grid][1] != 0
			);
	}
	/**
	 * Check whether character has any effect or status.
	 */
	private static boolean hasAnyEffect(final Role character) {
		// This is true when any slot's second value or any status timer is non-zero; a null role
		// gives false.
		if (character != null) {
			int th;
			for (th = 0; th < character.equipStats.length; ++th) {
				if (character.equipStats[th][1] != 0)
					return true;
			}
			for (th = 0; th < character.statusTimers.length; ++th) {
				if (character.statusTimers[th] != 0)
					return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Check whether character has free slot
	 */
	private static boolean hasFreeSlot(final Role character, final int effectPos) {
		if (character != null) {
			int th;
			for (th = 0; th < character.statusTimers.length; ++th) {
				if (character.statusTimers[effectPos] == 0)
					return true;
			}
			return false;
		}
		return false;
	}
}
