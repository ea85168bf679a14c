/*
 * Contract for entering, leaving and querying staff mode per player, with PERMISSION naming the
 * permission node for it.
 */
package net.torvaren.api.staff;

import java.util.UUID;

/**
 * Режим персонала: вход, выход и проверка состояния игрока.
 *
 * <p>{@link #nickIncluded()} и {@link #vanishIncluded()} сообщают, входят ли
 * ник и ваниш в режим.
 */
public interface StaffModeService {

	String PERMISSION = "torvaren.staff.mode";

	boolean active(UUID player);

	boolean enter(UUID player);

	boolean leave(UUID player);

	/** Переключает режим и возвращает состояние после переключения. */
	default boolean toggle(UUID player) {
		// The return values of leave and enter are ignored and the result is read back from
		// active, so it reports the actual state even if the switch did not happen.
		if (active(player)) {
			leave(player);
		} else {
			enter(player);
		}
		return active(player);
	}

	boolean nickIncluded();

	boolean vanishIncluded();
}
