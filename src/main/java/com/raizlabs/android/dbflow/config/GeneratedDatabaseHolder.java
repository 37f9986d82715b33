/*
 * The project's database holder, which FlowManager.init loads by this name: registers the
 * timetable database, whose definition adds its four table adapters to this holder.
 */
package com.raizlabs.android.dbflow.config;

public final class GeneratedDatabaseHolder extends DatabaseHolder {

  public GeneratedDatabaseHolder() {
    new MyDataBaseMyDataBase_Database(this);
  }
}
