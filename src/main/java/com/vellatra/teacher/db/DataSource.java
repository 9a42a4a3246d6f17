/*
 * Declares user operations in RxJava style: the two reads return Flowable streams of Optional
 * UserData, and the writes save, activate, complete, clear, refresh and delete users by object or
 * by id.
 */
package com.vellatra.teacher.db;

import androidx.test.espresso.core.internal.deps.guava.base.Optional;

import com.vellatra.teacher.model.UserData;

import io.reactivex.Flowable;

/**
 * Main entry point for accessing user data.
 */
public interface DataSource {

    Flowable<Optional<UserData>> getUsers();

    Flowable<Optional<UserData>> getUser(String userId);

    void saveUser(UserData user);

    void activateUser(UserData user);

    void activateUser(String userId);

    void completeUser(UserData user);

    void completeUser(String userId);

    void clearCompletedUsers();

    void refreshUsers();

    void deleteAllUsers();

    void deleteUser(String userId);
}
