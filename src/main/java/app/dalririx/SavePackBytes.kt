package app.dalririx

import app.dalririx.data.MyPacks

/**
 * パック原本のバイト列をライブラリに追加し、その結果を返す。
 */
suspend fun savePackBytes(bytes: ByteArray): String = MyPacks.add(bytes)
