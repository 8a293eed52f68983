/*
 * Hosts the Compose UI and turns system result contracts into plain callbacks. Each helper stores
 * a one-shot callback in a field and then launches the matching picker. The result handler clears
 * that field before invoking it. Lifecycle hooks publish the activity in gloattivita, bump a
 * permission counter, and call the global stop and cleanup functions.
 */
package it.dortalin.morse

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
	/**
	 * Each pending callback is consumed by its result handler below; a second request made before
	 * the result arrives replaces the earlier callback.
	 */
	var richiestapermessorisultato: ((Boolean) -> Unit)? = null
	var cercafilerisultato: ((Uri?) -> Unit)? = null
	var cercacartellarisultato: ((Uri?) -> Unit)? = null

	// Il callback viene azzerato prima di essere invocato, cosi puo reimpostarne uno nuovo
	val lanciapermesso: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { concesso ->
		val dopo = richiestapermessorisultato
		richiestapermessorisultato = null
		dopo?.invoke(concesso)
	}

	/**
	 * The document picker is subclassed only to attach a fixed initial URI hint to its intent.
	 */
	val lanciacercafile: ActivityResultLauncher<Array<String>> = registerForActivityResult(object : ActivityResultContracts.OpenDocument() {
		override fun createIntent(context: Context, input: Array<String>): Intent {
			return super.createIntent(context, input).putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"))
		}
	}) { uri ->
		val dopo = cercafilerisultato
		cercafilerisultato = null
		dopo?.invoke(uri)
	}

	val lanciacartella: ActivityResultLauncher<Uri?> = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
		val dopo = cercacartellarisultato
		cercacartellarisultato = null
		dopo?.invoke(uri)
	}

	fun cercafilefnz(tipi: Array<String>, dopo: (Uri?) -> Unit) { cercafilerisultato = dopo; lanciacercafile.launch(tipi) }

	/**
	 * Passing null lets the system picker choose the starting folder.
	 */
	fun cercacartellafnz(dopo: (Uri?) -> Unit) { cercacartellarisultato = dopo; lanciacartella.launch(null) }

	/**
	 * gloattivita is set before avviofnz and setContent run, so code they start can already reach
	 * this activity.
	 */
	override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); enableEdgeToEdge(); gloattivita = this; avviofnz(this); setContent { radicefnz() } }

	/**
	 * The counter grows on every resume, so collectors of this flow react each time the activity
	 * returns to the foreground.
	 */
	override fun onResume() { super.onResume(); glopermessiversione.value += 1 }

	override fun onStop() { super.onStop(); fermatuttofnz() }

	override fun onDestroy() {
		// Cleanup runs only when the activity is really finishing, not when it is recreated after
		// a configuration change.
		if (isFinishing) chiudiscopefnz()
		// The identity check stops an old instance's late onDestroy from clearing a newer instance
		// already stored by its own onCreate.
		if (gloattivita === this) gloattivita = null
		super.onDestroy()
	}

}
