package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/**
 * Command 84, an OTA reply decrypted as soon as it is received (new protocol).
 */
public class BleCmdAutoDecryptRet extends BleCmdEncryptRet {
    public HashMap<Integer, Object> decryptMap;

    public void decryptDataNewProtocol(String sessionKey, String challengeCode) {
        decryptMap = StackL2.decryptDataNewProtocol(encryptData, sessionKey, challengeCode);
    }
}
