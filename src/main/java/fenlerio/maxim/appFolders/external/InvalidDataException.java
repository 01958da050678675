/*
 * Checked wrapper marking unusable import data; ExternalUtil logs it as an import failure.
 */
package fenlerio.maxim.appFolders.external;

class InvalidDataException extends Exception {
    public InvalidDataException(Throwable throwable) {
        super(throwable);
    }
}
