/*
 * Extends log4j's date-based rolling with a cap on kept backups and with a header that is written
 * only into empty files. rollOver compares the date period of the file's last modification with
 * the current one and calls rollOverOnDemand when they differ. That method deletes the oldest
 * matching backup once the cap is reached. It then shifts any existing file with the same dated
 * name to numbered suffixes, renames the live file to the dated name and reopens a fresh file. The
 * helpers find backups by file-name prefix in the log file's directory.
 */
package org.apache.log4j;

import com.velralio.gamelan.core.log.logger.log4j.util.HeaderWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.helpers.LogLog;

/**
 * 世代管理付きの日次ローテートファイルアペンダー
 *
 */
public class CustomDailyRollingFileAppender extends DailyRollingFileAppender {

    /**
     * 世代管理対応用変数
     */
    protected int maxBackupIndex = 1;

    /**
     * デフォルトコンストラクタ
     * 
     */
    public CustomDailyRollingFileAppender() {
    }
    
    /**
     * 親コンストラクタ呼び出し
     * 
     * @param layout --- レイアウト設定
     * @param filename --- ログファイル名
     * @param datePattern --- バックアップファイル名に付与するタイムスタンプのフォーマット
     * 
     * @throws IOException
     * 
     */
    public CustomDailyRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, datePattern);
    }

    /**
     * 世代管理用のメソッド
     * 
     * @return maxBacupIndex --- 最大世代数
     * 
     */
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * 世代管理用のメソッド
     * パラメータ（世代管理）による同期設定処理
     * 
     * @param maxBackupIndex ---　最大世代数
     * 
     */
    public void setMaxBackupIndex(int maxBackupIndex) {
        // A value below 1 disables backups. rollOverOnDemand then only reopens the file without
        // append, which discards its content.
        this.maxBackupIndex = maxBackupIndex;
    }
    
    /**
     * Writes the header text.
     */
    protected void writeHeader() {
        if(layout != null) {
            // Going through HeaderWriter means the header is written only when the file is absent
            // or empty, not on every reopen in append mode.
            HeaderWriter.writeHeader(getFile(),layout.getHeader(),qw);
        }
    }
    
    /**
     * 世代ファイル作成処理
     */
    public void rollOver() {
        File file = new File(fileName);
        String datePattern = getDatePattern();
        
        if (datePattern == null) {
            errorHandler.error("Missing DatePattern option in rollOver().");
            return;
        }

        
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        Date d = new Date(file.lastModified());
        // With the pattern "'.'yyyy-MM-dd" and the file "app.log", a file last written on an
        // earlier day gets a different suffix from today's, so a rollover happens. A file written
        // the same day gives equal names, and nothing is done.
        String fileNameLastModified = fileName + sdf.format(d);
        d = new Date();
        String fileNameCurrent = fileName + sdf.format(d);
        // 最終更新日時と現在日時が同じ期間であればスキップ
        if (fileNameLastModified.equals(fileNameCurrent)) {
            return;
        }
        rollOverOnDemand();

    }
    
    /**
     * 世代ファイル作成処理
     */
    public void rollOverOnDemand() {
        String datePattern = getDatePattern();
        if (datePattern == null) {
            errorHandler.error("Missing DatePattern option in rollOver().");
            return;
        }
        File file = new File(fileName);
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        Date d = new Date(file.lastModified());
        String fileNameLastModified = fileName + sdf.format(d);
        boolean renameSucceeded = true;

        // maxBackupIndex less then 1 means no backup.
        if ((getMaxBackupIndex() > 0)) {
            // maxBackupIndex equals 1 means always remove 1st backup current file.
            File[] files = getFilesStartsWith(file.getAbsolutePath()  + '.');
            // Backups are all files whose names start with the absolute log path plus a dot. With
            // the default cap of 1 and one backup present, that backup is deleted before the new
            // one is made.
            if (files.length >= getMaxBackupIndex()) {
                renameSucceeded = deleteOldestBackup(files);
            }
 
            File renamedFile = new File(fileNameLastModified);
            // This branch is reached when a file with the dated name already exists; that file is
            // shifted to .1 rather than replaced.
            if(renameSucceeded && renamedFile.isFile()){
                
                // 既に同名のファイルがあった場合、
                // バックアップファイル名.1  -> バックアップファイル名.2
                // バックアップファイル名  -> バックアップファイル名.1
                // とローテート処理を行う
                renameSucceeded = rotateFiles(fileNameLastModified);
                
            }

            // Create the target backup file.
            if(renameSucceeded){
                File target = new File(fileNameLastModified);
                // The live file is closed before the rename. If the rename fails, the file is
                // reopened in append mode so logging continues into it.
                this.closeFile();
                // 現在のログファイルをローテート対象のファイル名に変更
                renameSucceeded = file.renameTo(target);
                if (!renameSucceeded) {
                    try {
                        setFile(fileName, true, bufferedIO, bufferSize);
                    }
                    catch (IOException e) {
                        if (e instanceof InterruptedIOException) {
                            Thread.currentThread().interrupt();
                        }
                        LogLog.error("setFile(" + fileName + ", true) call failed.", e);
                    }
                }
        
                LogLog.debug(fileName + " -> " + fileNameLastModified);
            }
        }

        // The file is reopened without append, giving an empty file, only after a successful
        // rename or when backups are disabled. A failed delete, rotate or rename skips this step,
        // so the existing content is kept.
        if (renameSucceeded) {
            try {
                setFile(fileName, false, bufferedIO, bufferSize);
            }
            catch(IOException e) {
                // The interrupt flag is restored because catching InterruptedIOException would
                // otherwise clear the thread's interrupt status.
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
                LogLog.error("setFile("+fileName+", false) call failed.", e);
            }
        }
    }
    
    /**
     * 世代ファイルのローテート処理(リネーム処理)
     * 
     * @param baseName 基準ファイル名
     * @return リネーム成功かどうか
     */
    private boolean rotateFiles(String baseName) {
        boolean rotateSuccess = true;
        File renamedFile = null;
        String baseFileName = baseName+'.';
        
        // 基準ファイル名で始まるファイルの一覧を取得
        File[] backUpFiles = getFilesStartsWith(baseName);
        // ローテート処理
        // 大きいインデックスから順に
        // ベース名.1  -> ベース名.2 のようにリネームしていく。
        for(int i=backUpFiles.length;i>=1;i--){
            if(rotateSuccess){
                // The loop runs from the highest count down, so each rename moves into a free
                // slot. With base x and the list [x, x.1], it tries x.2 -> x.3 (skipped if
                // absent), then x.1 -> x.2, and afterwards x -> x.1.
                String originalFilePath = baseFileName+i;
                String toChangePath = baseFileName+(i+1);
                renamedFile = new File(originalFilePath);
                if(renamedFile.exists()){

                    rotateSuccess = renamedFile.renameTo(new File(toChangePath));
                }
            }else{
                // The loop stops at the first failed rename and reports failure, so the caller
                // skips renaming the live file.
                break;
            }
        }
        
        // ベースファイルからバックアップファイルへローテート
        if(rotateSuccess){
            File baseFile = new File(baseName);
            if(baseFile.exists()){
                rotateSuccess = baseFile.renameTo(new File(baseName + '.' + 1));
            }
        }
        
        return rotateSuccess;
    }

    /**
     * 指定パスのファイル名で始まるファイルを同じディレクトリから取得する
     * 
     * @param fileFullPath ログファイル名
     * @return 該当するファイルの一覧
     * 
     */
    private File[] getFilesStartsWith(String fileFullPath){
        
        File file = new File(fileFullPath);
        File dir = file.getParentFile();

        // A path with no parent directory, or with a parent that is not a directory, yields this
        // empty array rather than null.
        File[] seekedFiles = new File[0];
        if(dir != null && dir.isDirectory()){
            final String targetFileName = file.getName();
            seekedFiles = dir.listFiles(new LogFileNameFilter(targetFileName));
        }

        return seekedFiles;
    }

    /**
     * 最終更新日時で最も古いバックアップファイルを削除します。
     * @param targetFiles 削除対象のファイルオブジェクト
     * @return 削除に成功したかどうか
     */
    private boolean deleteOldestBackup(File[] targetFiles){
        boolean deleteSuccess = true;
        // -1 marks that no existing file has been seen yet. Because the comparison is strict, the
        // earliest entry in array order wins when times tie.
        long oldestLastModified = -1L;
        File oldestBackupFile = null;
        
        // 対象ファイルがない場合は成功として返す
        if(targetFiles == null || targetFiles.length == 0){
            return deleteSuccess;
        }
        
        // 最終更新日時が最も古いバックアップファイルを特定
        for(int i=0;i<targetFiles.length;i++){
            if(targetFiles[i].exists()){
                long lastModified = targetFiles[i].lastModified();
                // 1つ目のファイルを確認する場合か、1つ前よりも古い場合の処理
                if(oldestLastModified == -1L || lastModified < oldestLastModified){
                    oldestLastModified = lastModified;
                    oldestBackupFile = targetFiles[i];
                }
            }
        }
        
        if(oldestBackupFile != null){
            // If none of the listed files still exists, nothing is deleted and success is
            // reported.
            deleteSuccess = oldestBackupFile.delete();
        }
        
        return deleteSuccess;
    }


    static class LogFileNameFilter implements FilenameFilter{
        String name;
        public LogFileNameFilter(String name){
            this.name = name;
        }

        /**
         * 指定した名前で始まるファイル名かどうかの判定用メソッド。
         * 
         * @param dir 親ディレクトリ
         * @param name ファイル名
         * 
         */
        public boolean accept(File dir,String name){
            // This is a prefix match only, so "app.log.1" and "app.log.10" both match "app.log.".
            return name.startsWith(this.name);
        }
    }
}
