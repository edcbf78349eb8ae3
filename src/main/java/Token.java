/**
 * 飞行棋棋子类
 * 控制每颗棋子的整体逻辑，包括当前位置，当前局内位置
 *
 */
public final class Token {
	/**
	 * seat is the token's number and team is seat / 4; step counts cells walked, and limit is how
	 * far advance may currently take it.
	 */
	public int seat, team, posX, posY, step, cycle, limit;
	public boolean launched, reachedGoal, stuck, enterable, onShortcut;
	public boolean reversed = false;
	/**
	 * 棋子面向
	 */
	public byte direction, homeIndex;

	public Token(int i) {
		seat = i;
		team = i / 4;
		reset();
	}

	/**
	 * 切换到另一个移动路径 用于在新路径上开始移动
	 */
	public void launch() {
		launched = true;
		posX = BoardPath.altStart[team][0];
		posY = BoardPath.altStart[team][1];
		setLaunchDirection();
	}

	/**
	 * 重置棋子基本属性到初始位置
	 */
	public void reset() {
		launched = false;
		posX = BoardPath.startSlots[team * 4 + seat % 4][0];
		posY = BoardPath.startSlots[team * 4 + seat % 4][1];
		limit = -1;
		step = -1;
		// step and limit start one below team * 13, so the first advance lands on track cell team
		// * 13, e.g. 26 for team 2.
		limit += team * 13;
		step += team * 13;
		direction = (byte) (seat / 4 % 4);
	}

	/**
	 * 向前移动一步 根据当前状态更新位置坐标 并处理到达终点和返航的逻辑
	 */
	public void advance() {
		// Moves one cell while step is below limit; otherwise it tries to extend limit and checks
		// for the goal.
		if (step < limit) {
			step++;

			// 若step到达50以上，则该棋子开始走入家中
			if (step >= 50 + team * 13) {
				if (step >= 10000) {
					step = 51;
				}
				// On the home lane, cycle is set to 7 on entry and counts down, so the cells go 6,
				// 5, down to 1, and then, once reversed, climb back from 2.
				if (cycle == 0) {
					cycle = 7;
				}
				if (!reversed) {
					if (cycle > 1) {
						cycle--;
					} else {
						reversed = true;
						cycle++;
					}
				} else {
					cycle++;
				}

				// homeIndex is the cell within the team's seven-cell block, which equals cycle -
				// 1.
				int n = team * 7 + cycle - 1;
				homeIndex = (byte) (n - team * 7);
				posX = BoardPath.homeLane[n][0];
				posY = BoardPath.homeLane[n][1];
				setHomeDirection();
			} else {
				// 普通走法
				if (onShortcut) {
					// 在直通路口
					posX = BoardPath.shortcutLane[6 * team + (step - team * 13 - 18) / 2][0];
					// This index uses two steps per cell: for team 0, steps 18 and 19 give cell 0
					// and step 29 gives cell 5 of the team's six.
					posY = BoardPath.shortcutLane[6 * team + (step - team * 13 - 18) / 2][1];
					setShortcutDirection();
				} else {
					// 边沿路口
					posX = BoardPath.track[step % 52][0];
					// step % 52 wraps the shared 52-cell track, e.g. team 3 at step 55 uses cell
					// 3.
					posY = BoardPath.track[step % 52][1];
					setDirectionOnTrack();
				}
			}
			stuck = false;
		} else {
			onShortcut = false;

			// A token whose limit cannot be extended is marked stuck.
			if (!tryStartLane()) {
				stuck = true;
			}

			reversed = false;
			setHomeDirection();
			// Standing on the first cell of the team's home-lane block means the goal: the token
			// goes back to its start slot and is flagged.
			if (posX == BoardPath.homeLane[team * 7][0] && posY == BoardPath.homeLane[team * 7][1]) {
				System.out.println("球进了");
				posX = BoardPath.startSlots[team * 4 + seat % 4][0];
				posY = BoardPath.startSlots[team * 4 + seat % 4][1];
				reachedGoal = true;
			}
		}
	}

	/**
	 * 尝试通过特定起点开始进入直通路口 处理起点条件是否满足和开始移动
	 *
	 * @return 移动上限被延长时为true
	 */
	private boolean tryStartLane() {
		// A relative limit of 17 always turns onto the shortcut and extends the relative limit to
		// 29, whatever enterable is.
		if (limit - team * 13 == 17 && ((limit - team * 13 - 1) % 4 == 0)
				&& (limit - team * 13 - 1) < 46) {

			onShortcut = true;// 已到达第二个岔路口开始直行
			limit = 29 + team * 13;

			return true;
		} else if (((limit - team * 13 - 1) % 4 == 0)
				&& (limit - team * 13 - 1) < 46 && enterable) {

			if (limit - team * 13 == 17) {
				onShortcut = true;
				limit = 29 + team * 13;
			} else {
				// Otherwise an enterable relative limit that is 1 more than a multiple of 4 and
				// below 47 grows by 4, e.g. 13 to 17, and uses up enterable.
				limit += 4;
			}
			if (!onShortcut) {
				enterable = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 根据队伍设置棋子的面向 切换到另一个移动路径时使用
	 */
	private void setLaunchDirection() {
		switch (team) {
			case 0 :
				direction = 3;
				break;
			case 1 :
				direction = 0;
				break;
			case 2 :
				direction = 1;
				break;
			case 3 :
				direction = 2;
				break;
			default :
				break;
		}
	}

	/**
	 * 根据队伍设置直通路口上的面向
	 */
	private void setShortcutDirection() {
		switch (team) {
			case 0 :
				direction = 0;
				break;
			case 1 :
				direction = 1;
				break;
			case 2 :
				direction = 2;
				break;
			case 3 :
				direction = 3;
				break;
		}
	}

	/**
	 * 在边沿路线上根据步数设置棋子面向
	 */
	private void setDirectionOnTrack() {
		if (step % 52 >= 0 && step % 52 < 4) {
			direction = 3;
		} else if (step % 52 >= 4 && step % 52 < 7) {
			direction = 2;
		} else if (step % 52 >= 7 && step % 52 < 13) {
			direction = 3;
		} else if (step % 52 >= 13 && step % 52 < 17) {
			direction = 0;
		} else if (step % 52 >= 17 && step % 52 < 20) {
			direction = 3;
		} else if (step % 52 >= 20 && step % 52 < 26) {
			direction = 0;
		} else if (step % 52 >= 26 && step % 52 < 30) {
			direction = 1;
		} else if (step % 52 >= 30 && step % 52 < 33) {
			direction = 0;
		} else if (step % 52 >= 33 && step % 52 < 39) {
			direction = 1;
		} else if (step % 52 >= 39 && step % 52 < 43) {
			direction = 2;
		} else if (step % 52 >= 43 && step % 52 < 46) {
			direction = 1;
		} else if (step % 52 >= 46 && step % 52 < 52) {
			direction = 2;
		}
	}

	/**
	 * 在进入家的路线上设定棋子的面向
	 */
	private void setHomeDirection() {
		// Applies only on the home lane; reversed swaps each team to the opposite value, 3 and 1
		// or 0 and 2.
		if (seat / 4 == 0 && step - team * 13 >= 50) {
			if (reversed) {
				direction = 1;
			} else {
				direction = 3;
			}
		} else if (seat / 4 == 1 && step - team * 13 >= 50) {
			if (!reversed) {
				direction = 0;
			} else {
				direction = 2;
			}
		} else if (seat / 4 == 2 && step - team * 13 >= 50) {
			if (reversed) {
				direction = 3;
			} else {
				direction = 1;
			}
		} else if (seat / 4 == 3 && step - team * 13 >= 50) {
			if (reversed) {
				direction = 0;
			} else {
				direction = 2;
			}
		}
	}
}
