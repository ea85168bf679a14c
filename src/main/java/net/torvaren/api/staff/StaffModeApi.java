/*
 * Static holder for a single staff mode service. staffMode() is empty until register is called and
 * again after unregister, and a later register replaces the earlier service.
 */
package net.torvaren.api.staff;

import java.util.Optional;

/**
 * Доступ к сервису режима персонала для интеграций.
 */
public final class StaffModeApi {

	private static volatile StaffModeService staffMode;

	private StaffModeApi() {
		throw new AssertionError();
	}

	/** Сервис режима; пуст, пока не зарегистрирован. */
	public static Optional<StaffModeService> staffMode() {
		return Optional.ofNullable(staffMode);
	}

	public static void register(StaffModeService service) {
		staffMode = service;
	}

	public static void unregister() {
		staffMode = null;
	}
}
