// Stand-in for Confluence.
package com.atlassian.sal.api.transaction;

/**
 * There is no database here, so the callback simply runs.
 */
public class TransactionTemplate {

  public <T> T execute(TransactionCallback<T> callback) {
    return callback.doInTransaction();
  }

}
