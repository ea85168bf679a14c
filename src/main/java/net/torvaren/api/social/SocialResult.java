/*
 * Outcome codes for social operations, each with a lowercase hyphenated id that byId maps back.
 * Only SUCCESS counts as success, so every other value, including UNCHANGED, reads as failure
 * through success().
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/** Итог соц-операции. Провал - исход, не исключение. */
public enum SocialResult {

	SUCCESS,
	/** Сторона не найдена или запись исчезла. */
	NOT_FOUND,
	/** Действие над самим собой невозможно. */
	SELF,
	/** Нет группы, а она нужна. */
	NOT_IN_PARTY,
	/** Недостаточно прав. */
	NOT_ALLOWED,
	/** Цель не участник группы. */
	NOT_MEMBER,
	/** Уже участник. */
	ALREADY_MEMBER,
	/** Уже в группе; сначала выйти. */
	ALREADY_IN_PARTY,
	/** Цель уже состоит в группе. */
	TARGET_IN_PARTY,
	/** Приглашение уже отправлено. */
	ALREADY_INVITED,
	/** Приглашения нет. */
	NO_INVITE,
	/** Группа закрыта для входа. */
	CLOSED,
	/** Группа заполнена. */
	FULL,
	/** Цель не принимает запросы. */
	NOT_ACCEPTING,
	/** Участник уже имеет эту роль. */
	ALREADY_ROLE,
	/** Ничего не изменилось. */
	UNCHANGED,
	/** Уже в друзьях. */
	ALREADY_FRIENDS,
	/** Запрос уже отправлен. */
	ALREADY_SENT,
	/** Цель не в друзьях. */
	NOT_FRIENDS,
	/** Лимит исчерпан. */
	LIMIT_REACHED,
	/** Лимит исчерпан у цели. */
	TARGET_FULL,
	/** Действие ещё в кулдауне. */
	COOLDOWN,
	/** Функция выключена. */
	DISABLED,
	/** Сервис недоступен. */
	UNAVAILABLE,
	/** Игрок не состоит в клане. */
	NOT_IN_CLAN,
	/** Уже состоит в клане; сначала выйти. */
	ALREADY_IN_CLAN,
	/** Цель состоит в клане. */
	TARGET_IN_CLAN,
	/** Имя клана занято. */
	NAME_TAKEN,
	/** Тег клана занят. */
	TAG_TAKEN,
	/** Имя клана не прошло проверку. */
	INVALID_NAME,
	/** Тег клана не прошёл проверку. */
	INVALID_TAG,
	/** Недопустимый цвет. */
	INVALID_COLOR,
	/** Действие требует сначала передать лидерство. */
	TRANSFER_FIRST,
	/** Ввод не прошёл проверку. */
	INVALID_DATA,
	/** Отменено. */
	CANCELLED,
	/** Внутренняя ошибка. */
	FAILED;

	public boolean success() {
		return this == SUCCESS;
	}

	/** Идентификатор в нижнем регистре через дефис. */
	public String id() {
		// For example, NOT_IN_PARTY becomes not-in-party.
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/**
	 * Compares against id() exactly, with no trimming, case folding or underscore mapping, so
	 * "not-in-party" finds NOT_IN_PARTY but "NOT_IN_PARTY" and null give empty. Each call does a
	 * linear scan over values().
	 */
	public static Optional<SocialResult> byId(String id) {
		if (id == null) {
			return Optional.empty();
		}

		for (SocialResult result : values()) {
			if (result.id().equals(id)) {
				return Optional.of(result);
			}
		}
		return Optional.empty();
	}
}
